package com.esri.arcgis.discovery.util;

import java.util.Locale;

/**
 * String normalization.
 */
public class StringUtil {

	public static final int UPPER = 1;

	/**
	 * Trims the value and, for UPPER, upper-cases it.
	 */
	public static String normalize(String value, int toCase) {

		if (value == null) {
			return null;
		}
		value = value.trim();
		// Locale.ROOT gives the same result whatever the default locale.
		return toCase == UPPER ? value.toUpperCase(Locale.ROOT) : value;
	}
}
