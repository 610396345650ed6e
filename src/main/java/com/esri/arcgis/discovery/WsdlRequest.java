package com.esri.arcgis.discovery;

/**
 * A request for the WSDL of the service at a URL.
 */
public class WsdlRequest extends Request {

	private static final long serialVersionUID = 1L;

	private final String requestURL;

	public WsdlRequest(String requestURL) {

		// A WSDL request always targets the server object.
		super(RequestTarget.SERVER_OBJECT);
		this.requestURL = requestURL;
	}

	public String getRequestURL() {

		return requestURL;
	}
}
