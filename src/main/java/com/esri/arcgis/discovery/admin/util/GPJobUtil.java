package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.gp.JobStoreUtil;

import java.io.File;
import java.io.IOException;

/**
 * Job store helpers of the administration.
 */
public class GPJobUtil {

	/**
	 * @return the JSON of the cloud store that the job directory names, or null when it is not registered
	 */
	public static JSONObject processCloudStoreJobDir(String jobDir, Service service, Logger logger) throws IOException {

		// The store name is whatever follows the prefix; a jobDir shorter than the prefix throws.
		String storeName = jobDir.substring(JobStoreUtil.CLOUD_STORE_PREFIX.length());
		// Example: store name jobs1 reads config-store/cloudStores/jobs1.json.
		File file = new File(PathFinder.getConfigStoreDir(), "cloudStores" + File.separator + storeName + ".json");
		if (!file.isFile()) {
			logger.debug("Cloud store " + storeName + " of service " + service.getName() + " is not registered.");
			return null;
		}
		return AdminClient.read(file);
	}
}
