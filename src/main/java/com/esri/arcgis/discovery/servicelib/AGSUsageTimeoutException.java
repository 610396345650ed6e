package com.esri.arcgis.discovery.servicelib;

/**
 * A service was not free within its usage timeout.
 */
public class AGSUsageTimeoutException extends AGSException {

	private static final long serialVersionUID = 1L;

	/**
	 * A subclass, so callers can catch timeouts apart from other failures.
	 */
	public AGSUsageTimeoutException(String message) {

		super(message);
	}
}
