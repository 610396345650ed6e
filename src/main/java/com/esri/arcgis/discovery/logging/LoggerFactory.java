package com.esri.arcgis.discovery.logging;

import java.io.File;

/**
 * Hands out the server logger, which writes to server.log in the log folder.
 */
public class LoggerFactory {

	public static Logger getServerLogger(String logDir, String etcDir, String statsDir) {

		// Only the log folder decides the file, and each call makes a new logger.
		return new Logger(new File(logDir, "server.log"));
	}
}
