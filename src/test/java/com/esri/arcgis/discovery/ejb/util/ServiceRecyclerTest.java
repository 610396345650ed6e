/*
 * Tests ServiceRecycler against a temporary server home. One test schedules Hydro/Rivers.GPServer
 * to recycle every second from the current minute and waits for its running table to be emptied.
 * It then checks that only the last of two unregistrations deletes the table. The other test
 * checks that a zero interval is logged as not configured instead of blocking.
 */
package com.esri.arcgis.discovery.ejb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.TestHome;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.ejb.ServerObjectEJBLogCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceRecyclerTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void recyclingEmptiesTheRunningTableWhichTheLastReleaseDeletes() throws Exception {

		System.setProperty("discovery.home", home.getRoot().getPath());
		// Starting at the current HH:mm with a one-second interval lets recycling begin within the
		// test's wait.
		String now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
		TestHome.write(home.getRoot(), "config-store/services/Hydro/Rivers.GPServer.json", "{\"serviceName\":\"Rivers\",\"type\":\"GPServer\","
				+ "\"recycleStartTime\":\"" + now + "\",\"recycleInterval\":1,\"recycleIntervalUnit\":\"SECONDS\"}");
		Path table = TestHome.write(home.getRoot(), "runtime/Hydro_Rivers.GPServer.running", "connection 1\nconnection 2\n");
		Service service = new AdminClient().getService("Hydro", "Rivers", "GPServer");
		// The 2 matches the two connection lines written to the running table.
		String begins = ServerObjectEJBLogCode.RECYCLING_BEGINS.params("Hydro/Rivers.GPServer", 2).message();

		ServiceRecycler recycler = new ServiceRecycler();
		recycler.init();
		recycler.regService("Hydro", service, 0L);
		Path log = home.getRoot().toPath().resolve("logs/server.log");
		// Polls up to 100 times at 50 ms, about five seconds in all, because recycling happens
		// asynchronously.
		for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).contains(begins)); i++) {
			Thread.sleep(50);
		}
		assertTrue(Files.readString(log).contains(begins));
		assertEquals(0, Files.size(table));

		// A second registration makes two, so the first unregistration keeps the table.
		recycler.regService("Hydro", service, 0L);
		recycler.unregService("Hydro/Rivers.GPServer");
		assertTrue(Files.exists(table));
		recycler.unregService("Hydro/Rivers.GPServer");
		assertFalse(Files.exists(table));
		recycler.clean();
	}

	/**
	 * The timeout turns a hang into a failure.
	 */
	@Test(timeout = 10000)
	public void aZeroIntervalIsNotConfiguredInsteadOfHanging() throws Exception {

		System.setProperty("discovery.home", home.getRoot().getPath());
		TestHome.write(home.getRoot(), "config-store/services/Rivers.GPServer.json", "{\"serviceName\":\"Rivers\",\"type\":\"GPServer\","
				+ "\"recycleStartTime\":\"00:00\",\"recycleInterval\":0,\"recycleIntervalUnit\":\"HOURS\"}");
		ServiceRecycler recycler = new ServiceRecycler();
		recycler.init();
		// A null folder addresses the service at the config-store root, where its config was
		// written above.
		recycler.regService(null, new AdminClient().getService(null, "Rivers", "GPServer"), 0L);
		String notConfigured = ServerObjectEJBLogCode.RECYCLING_NOT_CONFIGURED.params("Rivers.GPServer").message();
		assertTrue(Files.readString(home.getRoot().toPath().resolve("logs/server.log")).contains(notConfigured));
		recycler.clean();
	}
}
