package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The running connections of a service: a file in the runtime folder,
 * named by the service, with one line a running connection.
 */
public class EJBRunningTable {

	private final File table;

	public EJBRunningTable(String folderName, String serviceName, String serviceType, String runtimeDir) {

		// Example: folder Maps, name Jobs, type GPServer give Maps_Jobs.GPServer.running.
		table = new File(runtimeDir, ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType) + ".running");
	}

	/**
	 * Creates the table if it does not exist yet.
	 */
	public synchronized void createTable() throws IOException {

		table.getParentFile().mkdirs();
		// An existing table is kept as it is.
		table.createNewFile();
	}

	/**
	 * Empties the table, so that the service's connections are made anew.
	 *
	 * @return the number of connections the table held
	 */
	public synchronized int beginRecycling() throws IOException {

		// Blank lines are not counted. A missing table throws NoSuchFileException.
		int count = (int) Files.readAllLines(table.toPath()).stream().filter(line -> !line.isEmpty()).count();
		Files.write(table.toPath(), new byte[0]);
		return count;
	}

	public synchronized void deleteTable() {

		table.delete();
	}
}
