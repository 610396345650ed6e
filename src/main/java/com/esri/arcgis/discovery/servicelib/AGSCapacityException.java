package com.esri.arcgis.discovery.servicelib;

/**
 * A server context holds as many objects as it may.
 */
public class AGSCapacityException extends AGSException {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown when a context already holds its maximum number of objects.
	 */
	public AGSCapacityException(String message) {

		super(message);
	}
}
