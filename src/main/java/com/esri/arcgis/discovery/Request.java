/*
 * Holds what every request carries besides its payload: the target it is addressed to, fixed at
 * construction, plus environment properties, a security credential and a job id that callers set
 * afterwards. Subclasses add the payload and pass their target to the protected constructor.
 */
package com.esri.arcgis.discovery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A request sent to a service, with its environment, caller and job.
 */
public abstract class Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private final RequestTarget target;

	private final Map<String, String> envProperties = new HashMap<>();

	private SecurityCredential securityCredential;

	private String jobID;

	protected Request(RequestTarget target) {

		this.target = target;
	}

	/**
	 * Setting a name again replaces its earlier value.
	 */
	public void setEnvProperty(String name, String value) {

		envProperties.put(name, value);
	}

	public void setSecurityCredential(SecurityCredential securityCredential) {

		this.securityCredential = securityCredential;
	}

	public void setJobID(String jobID) {

		this.jobID = jobID;
	}
}
