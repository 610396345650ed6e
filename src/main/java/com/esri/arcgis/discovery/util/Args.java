/*
 * Rejects null arguments, naming the first null one by its zero-based position: checkForNull(a,
 * null) throws with "Argument 1 cannot be null."
 */
package com.esri.arcgis.discovery.util;

/**
 * Argument checks.
 */
public class Args {

	public static void checkForNull(Object... args) {

		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				throw new IllegalArgumentException("Argument " + i + " cannot be null.");
			}
		}
	}
}
