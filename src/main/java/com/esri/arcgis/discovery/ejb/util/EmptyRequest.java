package com.esri.arcgis.discovery.ejb.util;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;

/**
 * Empty request targeting the server object.
 *
 */
public class EmptyRequest extends Request {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor.
	 */
	public EmptyRequest() {
		
		super(RequestTarget.SERVER_OBJECT);
	}
}
