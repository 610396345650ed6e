/*
 * Resolves the server's named folders under one home: the discovery.home system property, or the
 * working directory when it is unset. The home is read anew on each call, and only the etc and
 * runtime getters can create their folder, when asked; the others return a path that may not
 * exist.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * The folders of the server home: the discovery.home setting, or the working directory.
 */
public class PathFinder {

	private static String getHomeDir() {

		return System.getProperty("discovery.home", System.getProperty("user.dir"));
	}

	private static String getDir(String name, boolean create) {

		File dir = new File(getHomeDir(), name);
		if (create) {
			dir.mkdirs();
		}
		return dir.getPath();
	}

	public static String getDefaultLogHomeDir() {

		return getDir("logs", false);
	}

	public static String getEtcDir(boolean create) {

		return getDir("etc", create);
	}

	public static String getDefaultStatsDir() {

		return getDir("stats", false);
	}

	public static String getXmlSchemaDir() {

		return getDir("XmlSchema", false);
	}

	public static String getRuntimeDir(boolean create) {

		return getDir("runtime", create);
	}

	public static String getConfigStoreDir() {

		return getDir("config-store", false);
	}
}
