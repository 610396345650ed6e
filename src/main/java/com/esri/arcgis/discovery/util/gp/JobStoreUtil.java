package com.esri.arcgis.discovery.util.gp;

/**
 * Tells job directories apart.
 */
public class JobStoreUtil {

	/**
	 * A job directory that names a registered cloud store: /cloudStores/name
	 */
	public static final String CLOUD_STORE_PREFIX = "/cloudStores/";

	/**
	 * Null gives false. The prefix match is case-sensitive.
	 */
	public static boolean isCloudJobDirectory(String jobDir) {

		return jobDir != null && jobDir.startsWith(CLOUD_STORE_PREFIX);
	}
}
