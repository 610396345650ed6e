package com.esri.arcgis.discovery.ejb;

/**
 * A bean could not be set up.
 */
public class ArcGISServerEJBException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so setup code can throw it without declaring it.
	 */
	public ArcGISServerEJBException(Throwable cause) {

		super(cause);
	}
}
