package com.esri.arcgis.discovery.servicelib;

/**
 * The products an engine is initialized for.
 */
public enum EsriProductCode {
	SERVER(5);

	private final int code;

	EsriProductCode(int code) {

		this.code = code;
	}

	/**
	 * Returns the number given with the constant.
	 */
	public int toInt() {

		return code;
	}
}
