package com.esri.arcgis.discovery.json;

/**
 * The server's JSON object.
 */
public class JSONObject extends org.json.JSONObject {

	public JSONObject(String source) {

		// Malformed text throws org.json's unchecked JSONException.
		super(source);
	}
}
