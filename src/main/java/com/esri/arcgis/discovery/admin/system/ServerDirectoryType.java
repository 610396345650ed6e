package com.esri.arcgis.discovery.admin.system;

/**
 * The kinds of registered server directories.
 */
public enum ServerDirectoryType {
	/**
	 * Matched by name against each directory entry's directoryType.
	 */
	JOBREGISTRY
}
