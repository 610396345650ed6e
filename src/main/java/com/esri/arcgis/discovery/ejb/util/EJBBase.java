package com.esri.arcgis.discovery.ejb.util;

/**
 * Run switch shared by the bean utilities.
 */
public class EJBBase {

	/**
	 * Static, so every user of the class in this class loader shares one value.
	 */
	public static int controlFlag = 0;
}
