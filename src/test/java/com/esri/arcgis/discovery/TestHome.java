/*
 * Writes files under a test server home, creating any missing parent folders, and wraps a body in
 * a SOAP 1.1 envelope for request tests.
 */
package com.esri.arcgis.discovery;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Lays files of a server home for the tests.
 */
public class TestHome {

	public static Path write(File home, String path, String text) throws IOException {

		Path file = home.toPath().resolve(path);
		// Files.writeString fails unless the parent folders exist.
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	public static String soap(String body) {

		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>";
	}
}
