/*
 * Reads the server's configuration as JSON files under the config-store folder: service configs
 * under services and its subfolders, directory entries under directories, and the JNDI lookup
 * environment in lookup.json. Each getter resolves a path, lists or reads files through the shared
 * list and read helpers, and wraps each parsed object in a Service or ServerDirectory. Nothing is
 * cached, so every call reads the disk anew.
 */
package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reads the server's configuration from the config store of the server home.
 */
public class AdminClient {

	/**
	 * The config-store path is resolved once, when the client is built, so a later change of
	 * discovery.home does not move this client.
	 */
	private final File store = new File(PathFinder.getConfigStoreDir());

	private final File services = new File(store, "services");

	/**
	 * @return the service's configuration, or null when there is none
	 */
	public Service getService(String folderName, String serviceName, String serviceType) throws IOException {

		// The file name is the fully qualified name plus .json: folder Maps, service Roads and
		// type MapServer give services/Maps/Roads.MapServer.json, and a null folder gives
		// services/Roads.MapServer.json.
		File file = new File(services, ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType) + ".json");
		return file.isFile() ? new Service(read(file)) : null;
	}

	/**
	 * @return the names of the service folders
	 */
	public String[] getFolders() {

		File[] folders = list(services, File::isDirectory);
		String[] names = new String[folders.length];
		for (int i = 0; i < folders.length; i++) {
			names[i] = folders[i].getName();
		}
		return names;
	}

	/**
	 * @return the services of a folder; those of the root when the folder is null
	 */
	public Service[] getServices(String folderName) throws IOException {

		List<Service> found = new ArrayList<>();
		// A null folder reads the json files directly under services; readAll takes files only, so
		// folder subdirectories are not descended into and root services stay apart from foldered
		// ones.
		for (JSONObject config : readAll(folderName == null ? services : new File(services, folderName))) {
			found.add(new Service(config));
		}
		return found.toArray(new Service[0]);
	}

	public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws IOException {

		List<ServerDirectory> found = new ArrayList<>();
		for (JSONObject config : readAll(new File(store, "directories"))) {
			// An entry matches only when directoryType equals the enum name exactly, such as
			// JOBREGISTRY; a missing directoryType reads as an empty string and matches no type.
			if (type.name().equals(config.optString("directoryType"))) {
				found.add(new ServerDirectory(config));
			}
		}
		return found.toArray(new ServerDirectory[0]);
	}

	/**
	 * @return the JNDI environment for service lookups
	 */
	public Map<String, Object> getClusterLookupInfos() throws IOException {

		return read(new File(store, "lookup.json")).toMap();
	}

	public static JSONObject read(File file) throws IOException {

		return new JSONObject(Files.readString(file.toPath()));
	}

	private static List<JSONObject> readAll(File dir) throws IOException {

		List<JSONObject> all = new ArrayList<>();
		for (File file : list(dir, f -> f.isFile() && f.getName().endsWith(".json"))) {
			all.add(read(file));
		}
		return all;
	}

	private static File[] list(File dir, java.io.FileFilter filter) {

		// listFiles gives null when the folder is missing or cannot be read; the empty array lets
		// callers loop without a null check.
		File[] files = dir.listFiles(filter);
		if (files == null) {
			return new File[0];
		}
		// Sorting by path gives folders and services a stable order across calls.
		Arrays.sort(files);
		return files;
	}
}
