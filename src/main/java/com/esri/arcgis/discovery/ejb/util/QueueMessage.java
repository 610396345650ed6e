/*
 * Carries a service's fully qualified name and a map of named attributes, keyed by the string
 * constants below, as one serializable queue message. setAttribute refuses values that are not
 * Serializable, so the stored attributes stay serializable along with the message; null values are
 * accepted and stored.
 */
package com.esri.arcgis.discovery.ejb.util;

import com.esri.arcgis.discovery.ejb.ServerObjectEJBLogCode;
import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class QueueMessage implements Serializable {
	
	/**
	 * Serialization version UID
	 */
	private static final long serialVersionUID = 1L;

	public static final String SERVICE_NAME = "ServiceName";
	
	public static final String SERVICE_TYPE = "ServiceType";
	
	public static final String FOLDER_NAME = "FolderName";
	
	public static final String JNDI_NAME = "JndiName";
		
	public static final String REQUEST_TARGET = "RequestTarget";
	
	public static final String JOB_ID = "JobID";
	
	public static final String JOB_DIRECTORY = "JobDirectory";
		
	public static final String JOBS_DIRECTORY = "JobsDirectory";

	public static final String JOB_REGISTRY_DIRECTORY = "JobRegistryDirectory";
	
	public static final String NUM_OF_INSTANCES = "NumberOfInstances";
	
	public static final String REQ_CTX_URL = "RequestContextURL";
	
	public static final String REQ_USER = "RequestUser";
	
	public static final String REQ_USER_ROLES = "RequestUserRoles";
	
	public static final String REQ_PROPS = "requestProperties";

	/**
	 * Backed by a HashMap: setting an existing name replaces its value, and getAttribute returns
	 * null both for absent names and for names stored with null.
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();
	
	private String serviceFqsn = null;
	
	public QueueMessage(String fqsn) {
		
		Args.checkForNull(fqsn);
		this.serviceFqsn = fqsn;
	}
	
	public String getFQSN() {
		
		return serviceFqsn;
	}
	
	public Object getAttribute(String attr) {
		
		return attributes.get(attr);
	}
	
	public void setAttribute(String name, Object value) throws Exception {
		
		// A plain Object value is refused with the ATTR_OBJECT_MUST_IMPL_SERIALIZEABLE message,
		// while a String value is stored.
		if (value != null && !(value instanceof Serializable)) {
			throw new Exception(ServerObjectEJBLogCode.ATTR_OBJECT_MUST_IMPL_SERIALIZEABLE.message());
		}
		
		attributes.put(name, value);
	}

}
