package com.esri.arcgis.discovery.ejb;

import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;

/**
 * Starts the module's beans in the embedded EJB container, remotable over ejbd on
 * 127.0.0.1, and keeps them up until standard input closes.
 */
public class EmbeddedServer {

	public static void main(String[] args) throws Exception {

		Properties properties = new Properties();
		properties.put("openejb.embedded.remotable", "true");
		// Binding to loopback keeps ejbd off all other network interfaces.
		properties.put("ejbd.bind", "127.0.0.1");
		EJBContainer container = EJBContainer.createEJBContainer(properties);
		System.out.println("The beans are up; ejbd listens on 127.0.0.1. Close standard input to stop.");
		// Blocks until end of input; the bytes read are ignored.
		while (System.in.read() != -1) {
		}
		container.close();
	}
}
