package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Fills the WSDL templates of the XmlSchema folder.
 */
public class WSDLUtil {

	private static final String CATALOG_TEMPLATE = "ServiceCatalog.wsdl";

	private static final String URL_PLACEHOLDER = "#URL#";

	/**
	 * The service catalog's WSDL, its address being the request URL.
	 */
	public static String getWSDLForServiceCatalog(String requestURL, String xmlSchemaDir) throws IOException {

		String template = Files.readString(Paths.get(xmlSchemaDir, CATALOG_TEMPLATE));
		// Every occurrence of the placeholder is replaced, and the URL is inserted as it is,
		// unescaped.
		return template.replace(URL_PLACEHOLDER, requestURL);
	}
}
