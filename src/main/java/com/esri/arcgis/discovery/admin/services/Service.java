package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * A service's configuration, as the config store holds it.
 */
public class Service {

	private final JSONObject config;

	public Service(JSONObject config) {

		this.config = config;
	}

	public String getName() {

		return config.getString("serviceName");
	}

	public String getType() {

		return config.getString("type");
	}

	public int getMaxInstancesPerNode() {

		return config.getInt("maxInstancesPerNode");
	}

	/**
	 * @return the hours of the recycle start time ("HH:MM")
	 */
	public int getRecycleStartTimeHours() {

		// For "08:30" this gives 8; a missing recycleStartTime throws from getString.
		return Integer.parseInt(config.getString("recycleStartTime").split(":")[0]);
	}

	/**
	 * @return the minutes of the recycle start time ("HH:MM")
	 */
	public int getRecycleStartTimeMins() {

		// For "08:30" this gives 30; a value without a colon throws
		// ArrayIndexOutOfBoundsException.
		return Integer.parseInt(config.getString("recycleStartTime").split(":")[1]);
	}

	public int getRecycleInterval() {

		return config.getInt("recycleInterval");
	}

	public TimeUnit getRecycleIntervalUnit() {

		// The stored unit must be the exact name of a TimeUnit constant, such as HOURS, or valueOf
		// throws.
		return TimeUnit.valueOf(config.getString("recycleIntervalUnit"));
	}

	/**
	 * @return the value of one of the service's properties, or null
	 */
	public String getServiceProperty(String name) {

		// Null both when there is no properties object and when it has no such property.
		return config.has("properties") ? config.getJSONObject("properties").optString(name, null) : null;
	}
}
