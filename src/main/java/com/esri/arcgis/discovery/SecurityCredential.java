package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * The user a request is made for, with the user's roles.
 */
public class SecurityCredential implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;

	/**
	 * Roles are kept as one string, not split into separate roles.
	 */
	private String roles;

	public void setUsername(String username) {

		this.username = username;
	}

	public void setRoles(String roles) {

		this.roles = roles;
	}
}
