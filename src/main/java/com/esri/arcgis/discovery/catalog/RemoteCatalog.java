/*
 * Answers the catalog's SOAP calls from the config store: handleRequest reads the operation name
 * from the SOAP text, answer builds the body's XML elements for it, and the ENVELOPE pattern wraps
 * them in a response element named after the operation. Unknown operations and any other failure
 * reach the caller as ArcGISServiceException.
 */
package com.esri.arcgis.discovery.catalog;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.ejb.ArcGISServiceException;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.ejb.ServerObjectEJBLogCode;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.server.GPServerHelper;

/**
 * The service catalog: answers the SOAP operations GetFolders and
 * GetServiceDescriptions from the config store.
 */
public class RemoteCatalog implements GISService {

	/**
	 * %1$s appears twice, so the operation names both the opening and closing tag: GetFolders
	 * gives <GetFoldersResponse ...>...</GetFoldersResponse>, with %2$s taking the body.
	 */
	private static final String ENVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soap:Body><%1$sResponse xmlns=\"urn:ServiceCatalog\">%2$s</%1$sResponse></soap:Body></soap:Envelope>";

	private final AdminClient adminClient = new AdminClient();

	@Override
	public Response handleRequest(Request request) throws ArcGISServiceException {

		try {
			// The cast requires a SoapRequest; any other request type fails with
			// ClassCastException, which the second catch wraps.
			String operation = new GPServerHelper().getStringRequestMessageType(((SoapRequest) request).getSoapRequest());
			return new Response(String.format(ENVELOPE, operation, answer(operation)));
		} catch (ArcGISServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ArcGISServiceException(e);
		}
	}

	private String answer(String operation) throws Exception {

		StringBuilder result = new StringBuilder();
		switch (operation) {
		case "GetFolders":
			for (String folder : adminClient.getFolders()) {
				result.append("<Folder>").append(folder).append("</Folder>");
			}
			break;
		case "GetServiceDescriptions":
			// Root services come first under their bare names, then each folder's services in
			// folder order.
			describeServices(null, result);
			for (String folder : adminClient.getFolders()) {
				describeServices(folder, result);
			}
			break;
		default:
			throw new ArcGISServiceException(ServerObjectEJBLogCode.UNSUPPORTED_OPERATION.params(operation).message());
		}
		return result.toString();
	}

	private void describeServices(String folderName, StringBuilder result) throws Exception {

		for (Service service : adminClient.getServices(folderName)) {
			// The type is passed as null, so service Roads in folder Maps is named Maps/Roads and
			// its type goes in its own element.
			result.append("<ServiceDescription><Name>")
					.append(ServiceNameBuilder.buildFQServiceName(folderName, service.getName(), null))
					.append("</Name><Type>").append(service.getType()).append("</Type></ServiceDescription>");
		}
	}
}
