package com.esri.arcgis.discovery.ejb;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks services up in JNDI with the given environment, caching what it found.
 */
public class ServicesDirectory {

	private final Hashtable<Object, Object> environment;

	private final Map<String, Object> cache = new ConcurrentHashMap<>();

	public ServicesDirectory(Map<?, ?> environment) {

		// Copied, so later changes to the caller's map do not reach lookups.
		this.environment = new Hashtable<>(environment);
	}

	/**
	 * Returns the service bound under the name; refresh skips the cache.
	 */
	public Object lookup(String name, boolean refresh) throws NamingException {

		// With refresh, the new lookup result replaces the cached entry.
		Object service = refresh ? null : cache.get(name);
		if (service == null) {
			// A new InitialContext is built for every cache miss.
			service = new InitialContext(environment).lookup(name);
			cache.put(name, service);
		}
		return service;
	}
}
