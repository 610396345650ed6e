package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;

/**
 * Scans the folder of a service in a registered cloud store for submitted jobs.
 */
public class CloudJobScanner extends DirJobScanner {

	public CloudJobScanner(String fqsn, JSONObject cloudConfig, Logger logger) {

		// Jobs are looked for in the lower-cased fqsn under the store's path; a missing path
		// throws.
		super(new File(cloudConfig.getString("path"), fqsn.toLowerCase()));
		logger.debug("Scanning the cloud store " + cloudConfig.getString("path") + " for jobs of " + fqsn);
	}
}
