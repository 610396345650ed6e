package com.esri.arcgis.discovery.servicelib;

/**
 * How a server context isolates its objects.
 */
public enum ServerContextType {
	/**
	 * ServerContextFactory creates every type the same way, in process.
	 */
	HIGH_ISOLATION, LOW_ISOLATION, INPROC
}
