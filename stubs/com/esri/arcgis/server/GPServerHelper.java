/*
 * STAND-IN for the engine's GP server helper, which no package registry serves: a small
 * working replacement that keeps the jobs as files.
 *   <registry>/<jobId>.status        the status on its first line, the message below it
 *   <jobs>/<jobId>/definition        the job's definition; a REST job's is JSON with resourceName,
 *                                    operationName, operationInput, outputFormat, requestProperties
 *   <jobs>/<jobId>/result            the job's result; result.json: a REST result's properties
 * initJobDir: <registry> is the registry folder, <jobs> the service's folder in the jobs folder;
 * initJobStore: both are the folder ("path") of the job store's JSON, <jobs> with the service's folder.
 * A request's message type is the first element inside its SOAP Body, a response's job id its
 * JobID element; the binary forms read the bytes as UTF-8.
 */
package com.esri.arcgis.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class GPServerHelper {

	private static final String[] REST_DEFINITION_KEYS = {
		"resourceName", "operationName", "operationInput", "outputFormat", "requestProperties"
	};

	private File registryDir;

	private File jobsDir;

	public void initJobDir(String jobRegistryPath, String jobsDirectoryPath, String serviceName, String lookupName) {

		registryDir = new File(jobRegistryPath);
		jobsDir = new File(jobsDirectoryPath, serviceName.toLowerCase());
	}

	public void initJobStore(String jobStore, String serviceName, String lookupName) {

		registryDir = new File(new JSONObject(jobStore).getString("path"));
		jobsDir = new File(registryDir, serviceName);
	}

	public String getStringRequestMessageType(String request) throws Exception {

		Node body = parse(request).getElementsByTagNameNS("*", "Body").item(0);
		for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return node.getLocalName();
			}
		}
		throw new Exception("The SOAP Body holds no message.");
	}

	public String getBinaryRequestMessageType(byte[] request) throws Exception {

		return getStringRequestMessageType(new String(request, StandardCharsets.UTF_8));
	}

	public String getJobIDFromStringResponse(String response) throws Exception {

		return parse(response).getElementsByTagNameNS("*", "JobID").item(0).getTextContent().trim();
	}

	public String getJobIDFromBinaryResponse(byte[] response) throws Exception {

		return getJobIDFromStringResponse(new String(response, StandardCharsets.UTF_8));
	}

	public void writeStringJobResult(String jobId, String result) throws IOException {

		writeBinaryJobResult(jobId, result.getBytes(StandardCharsets.UTF_8));
	}

	public void writeBinaryJobResult(String jobId, byte[] result) throws IOException {

		write(jobId, "result", result);
	}

	public void writeRESTJobResult(String jobId, String responseProperties, byte[] result) throws IOException {

		write(jobId, "result.json", responseProperties.getBytes(StandardCharsets.UTF_8));
		writeBinaryJobResult(jobId, result);
	}

	public byte[] getBinaryJobDefinition(String jobId) throws IOException {

		return Files.readAllBytes(new File(new File(jobsDir, jobId), "definition").toPath());
	}

	public String getStringJobDefinition(String jobId) throws IOException {

		return new String(getBinaryJobDefinition(jobId), StandardCharsets.UTF_8);
	}

	/**
	 * Puts each part of the REST definition into the first element of its array.
	 */
	public void getRESTJobDefinition(String jobId, String[] resourceNames, String[] operationNames,
			String[] operationInputs, String[] outputFormats, String[] requestProperties) throws IOException {

		JSONObject definition = new JSONObject(getStringJobDefinition(jobId));
		String[][] parts = { resourceNames, operationNames, operationInputs, outputFormats, requestProperties };
		for (int i = 0; i < parts.length; i++) {
			parts[i][0] = definition.optString(REST_DEFINITION_KEYS[i], null);
		}
	}

	/**
	 * @return the job's status; 0 while none is written
	 */
	public int getJobStatus(String jobId) throws IOException {

		File status = new File(registryDir, jobId + ".status");
		return status.isFile() ? Integer.parseInt(Files.readAllLines(status.toPath()).get(0).trim()) : 0;
	}

	public void writeJobStatusAndMessage(String jobId, int status, String message) throws IOException {

		registryDir.mkdirs();
		Files.writeString(new File(registryDir, jobId + ".status").toPath(), status + "\n" + (message == null ? "" : message));
	}

	private void write(String jobId, String name, byte[] content) throws IOException {

		File jobDir = new File(jobsDir, jobId);
		jobDir.mkdirs();
		Files.write(new File(jobDir, name).toPath(), content);
	}

	private static Document parse(String xml) throws Exception {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
}
