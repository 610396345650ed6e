/*
 * STAND-IN for the engine's initializer, which no package registry serves. The GP helper
 * stand-in beside it is plain Java and needs no engine, so there is nothing to start.
 */
package com.esri.arcgis.system;

public class EngineInitializer {

	public static void initializeServer(int productCode) {
	}
}
