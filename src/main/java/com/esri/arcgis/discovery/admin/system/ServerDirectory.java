/*
 * Wraps one parsed directory entry of the config store and reads its physicalPath field on demand;
 * getString throws when the field is absent.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A registered server directory.
 */
public class ServerDirectory {

	private final JSONObject config;

	public ServerDirectory(JSONObject config) {

		this.config = config;
	}

	public String getDirectoryPath() {

		return config.getString("physicalPath");
	}
}
