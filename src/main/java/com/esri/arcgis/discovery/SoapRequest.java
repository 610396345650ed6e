/*
 * Adds a SOAP message text to a request; the caller picks the target, and the message stays null
 * until setSoapRequest is called.
 */
package com.esri.arcgis.discovery;

/**
 * A request carrying a SOAP message.
 */
public class SoapRequest extends Request {

	private static final long serialVersionUID = 1L;

	private String soapRequest;

	public SoapRequest(RequestTarget target) {

		super(target);
	}

	public void setSoapRequest(String soapRequest) {

		this.soapRequest = soapRequest;
	}

	public String getSoapRequest() {

		return soapRequest;
	}
}
