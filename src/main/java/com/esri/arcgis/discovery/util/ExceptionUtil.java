/*
 * Walks an exception and its causes from the outer one inward, reporting whether any is an
 * instance of the type, subclasses included, or has a message containing the text; a null start
 * gives false.
 */
package com.esri.arcgis.discovery.util;

/**
 * Searches an exception and its chain of causes.
 */
public class ExceptionUtil {

	public static boolean contains(Throwable t, Class<? extends Throwable> type) {

		for (; t != null; t = t.getCause()) {
			if (type.isInstance(t)) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsMessage(Throwable t, String text) {

		for (; t != null; t = t.getCause()) {
			if (t.getMessage() != null && t.getMessage().contains(text)) {
				return true;
			}
		}
		return false;
	}
}
