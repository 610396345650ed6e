package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * What a service answers: a body text.
 */
public class Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String body;

	/**
	 * The body is stored as given; null is not checked.
	 */
	public Response(String body) {

		this.body = body;
	}

	public String getBody() {

		return body;
	}
}
