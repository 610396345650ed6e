/*
 * Signals that a service failed to answer a request; the log-code constructor uses the code's
 * formatted message as the exception message and keeps the cause.
 */
package com.esri.arcgis.discovery.ejb;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * A service could not answer a request.
 */
public class ArcGISServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ArcGISServiceException(String message) {

		super(message);
	}

	public ArcGISServiceException(Throwable cause) {

		super(cause);
	}

	public ArcGISServiceException(LogCode code, Throwable cause) {

		super(code.message(), cause);
	}
}
