package com.esri.arcgis.discovery.servicelib;

/**
 * A server context could not do what was asked.
 */
public class AGSException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked base class of the server context exceptions.
	 */
	public AGSException(String message) {

		super(message);
	}
}
