package com.esri.arcgis.discovery.ejb.impl;

/**
 * Run switches shared by the GP beans.
 */
public class GPServerBean {

    /**
     * Static, so every user of the class in this class loader shares one value.
     */
    public static boolean singlePass = false;

    public static boolean controlFlag = false;
}
