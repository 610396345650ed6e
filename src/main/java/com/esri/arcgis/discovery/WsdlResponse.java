package com.esri.arcgis.discovery;

/**
 * A response whose body is a WSDL document.
 */
public class WsdlResponse extends Response {

	private static final long serialVersionUID = 1L;

	public WsdlResponse(String wsdl) {

		// The WSDL text becomes the body that getBody returns.
		super(wsdl);
	}
}
