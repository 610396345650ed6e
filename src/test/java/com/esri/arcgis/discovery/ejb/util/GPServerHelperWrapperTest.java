/*
 * Tests GPServerHelperWrapper after initializing it for service Hydro_Rivers with fresh registry
 * and jobs folders. It checks that a status, a definition and a result come back unchanged, that
 * SOAP message types and job ids are parsed, and that a null request is refused.
 */
package com.esri.arcgis.discovery.ejb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.esri.arcgis.discovery.TestHome;
import com.esri.arcgis.discovery.ejb.ServerObjectEJBLogCode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GPServerHelperWrapperTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private GPServerHelperWrapper wrapper = new GPServerHelperWrapper();

	private File jobs;

	@Before
	public void initialize() throws Exception {

		jobs = dir.newFolder("jobs");
		wrapper.initialize("Hydro_Rivers", dir.newFolder("registry").getPath(), jobs.getPath());
	}

	@After
	public void cleanup() {

		wrapper.cleanup();
	}

	@Test
	public void jobStatusDefinitionAndResultAreKept() throws Exception {

		wrapper.writeJobStatusAndMessage("j1", "Hydro_Rivers", 3, "Executing");
		assertEquals(3, wrapper.getJobStatus("j1"));
		// The definition is laid by hand in a folder named after the service in lower case, which
		// is where the wrapper is expected to read it.
		TestHome.write(jobs, "hydro_rivers/j1/definition", "<Execute/>");
		assertEquals("<Execute/>", wrapper.getStringJobDefinition("j1"));
		wrapper.writeJobResult("j1", "<Result/>");
		// The result is expected in the same lower-cased job folder, in a file named result.
		assertEquals("<Result/>", Files.readString(new File(jobs, "hydro_rivers/j1/result").toPath()));
	}

	@Test
	public void messageTypeOfRequestAndJobIdOfResponse() throws Exception {

		assertEquals("SubmitJob", wrapper.getRequestMessageType(TestHome.soap("<SubmitJob><In>1</In></SubmitJob>")));
		assertEquals("j42", wrapper.getJobIDFromResponse(TestHome.soap("<SubmitJobResponse><JobID>j42</JobID></SubmitJobResponse>")));
	}

	@Test
	public void nullRequestIsRefused() {

		// The cast selects the String overload. The refusal arrives wrapped in an
		// ExecutionException, with the REQUEST_CANNOT_BE_NULL message on its cause.
		ExecutionException e = assertThrows(ExecutionException.class, () -> wrapper.getRequestMessageType((String) null));
		assertEquals(ServerObjectEJBLogCode.REQUEST_CANNOT_BE_NULL.message(), e.getCause().getMessage());
	}
}
