package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.ejb.GISService;

import java.rmi.ConnectException;
import java.rmi.RemoteException;

/**
 * An object of a server context. As with a remote call, what the object throws comes back
 * as a RemoteException, and a call after its shutdown or its context's release throws a ConnectException.
 */
public class UtilityObject {

	private final ServerContext context;

	private final Object target;

	/**
	 * Volatile, so a shutdown is seen by calls on other threads.
	 */
	private volatile boolean shutDown = false;

	UtilityObject(ServerContext context, Object target) {

		this.context = context;
		this.target = target;
	}

	public Response handleRequest(Request request) throws RemoteException {

		checkConnected();
		try {
			// A target that is not a GISService throws ClassCastException, which also comes back
			// as a RemoteException.
			return ((GISService) target).handleRequest(request);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public void shutdown() throws RemoteException {

		// A second shutdown throws ConnectException, as does a shutdown after the context's
		// release.
		checkConnected();
		shutDown = true;
	}

	private void checkConnected() throws ConnectException {

		if (shutDown || context.isReleased()) {
			throw new ConnectException("The object " + target.getClass().getName() + " is gone.");
		}
	}
}
