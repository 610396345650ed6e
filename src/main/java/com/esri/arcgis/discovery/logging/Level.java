package com.esri.arcgis.discovery.logging;

/**
 * Severity of a log entry.
 */
public enum Level {
	/**
	 * Declared from most to least severe.
	 */
	SEVERE, WARNING, INFO, DEBUG
}
