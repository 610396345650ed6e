package com.esri.arcgis.discovery.util;

/**
 * Builds the names of a service from its folder, name and type.
 */
public class ServiceNameBuilder {

	/**
	 * folder/name.type, without the parts that are null or empty.
	 */
	public static String buildFQServiceName(String folderName, String serviceName, String serviceType) {

		return build("/", folderName, serviceName, serviceType);
	}

	/**
	 * folder_name.type, a name that can stand as a file name.
	 */
	public static String buildClassicFQServiceName(String folderName, String serviceName, String serviceType) {

		return build("_", folderName, serviceName, serviceType);
	}

	/**
	 * The JNDI name that the service's bean is found under.
	 */
	public static String getServiceLookupName(String folderName, String serviceName, String serviceType) {

		// Same as the slash form, so the lookup name includes the type when one is given.
		return buildFQServiceName(folderName, serviceName, serviceType);
	}

	private static String build(String separator, String folderName, String serviceName, String serviceType) {

		// Example: Maps, World, MapServer give Maps/World.MapServer, or Maps_World.MapServer in
		// the classic form; a null folder gives World.MapServer.
		String name = isEmpty(folderName) ? serviceName : folderName + separator + serviceName;
		return isEmpty(serviceType) ? name : name + "." + serviceType;
	}

	private static boolean isEmpty(String value) {

		return value == null || value.isEmpty();
	}
}
