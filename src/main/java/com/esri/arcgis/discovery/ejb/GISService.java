package com.esri.arcgis.discovery.ejb;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

/**
 * A service that answers requests: the business interface of the service beans.
 */
public interface GISService {

	/**
	 * UtilityObject wraps whatever this throws in a RemoteException.
	 */
	Response handleRequest(Request request) throws ArcGISServiceException;
}
