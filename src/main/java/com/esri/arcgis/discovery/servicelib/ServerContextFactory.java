package com.esri.arcgis.discovery.servicelib;

import java.util.List;

/**
 * Creates server contexts. Their objects are made in this process, whatever the context type.
 */
public class ServerContextFactory {

	public static ServerContext createContext(ServerContextType type, int maxInstances, EsriProductCode product,
			String name, List<String> authorizations) {

		// The context depends only on maxInstances.
		return new ServerContext(maxInstances);
	}
}
