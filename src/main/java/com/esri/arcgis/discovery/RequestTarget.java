package com.esri.arcgis.discovery;

/**
 * What a request is addressed to.
 */
public enum RequestTarget {
	/**
	 * The only target; WsdlRequest always uses it.
	 */
	SERVER_OBJECT
}
