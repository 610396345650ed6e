package com.esri.arcgis.discovery.ejb.util;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.ejb.ServerObjectEJBLogCode;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * Example: works on a job of a service through the job store wrapper, then registers
 * the service for recycling, with the service read from the config store.
 *
 * Arguments: folder (- for none), service name, service type, jobs folder, job id,
 * job status, job message, job result.
 */
public class JobStoreExample {

	public static void main(String[] args) throws Exception {

		// A dash stands for the root folder.
		String folderName = args[0].equals("-") ? null : args[0];
		AdminClient adminClient = new AdminClient();
		Service service = adminClient.getService(folderName, args[1], args[2]);
		if (service == null) {
			throw new IllegalArgumentException(ServerObjectEJBLogCode.SERVICE_CFG_NOT_FOUND.params(args[1]).message());
		}
		// Example: folder Maps and name Jobs give Maps_Jobs, with no type.
		String fqsn = ServiceNameBuilder.buildClassicFQServiceName(folderName, args[1], null);
		// Uses the first job registry; with none configured, this throws
		// ArrayIndexOutOfBoundsException.
		String registryDir = adminClient.getAllDirectories(ServerDirectoryType.JOBREGISTRY)[0].getDirectoryPath();

		GPServerHelperWrapper wrapper = new GPServerHelperWrapper();
		wrapper.initialize(fqsn, registryDir, args[3]);
		String jobId = args[4];
		System.out.println("Definition of job " + jobId + ": " + wrapper.getStringJobDefinition(jobId));
		wrapper.writeJobStatusAndMessage(jobId, fqsn, Integer.parseInt(args[5]), args[6]);
		System.out.println("Status of job " + jobId + ": " + wrapper.getJobStatus(jobId));
		wrapper.writeJobResult(jobId, args[7]);
		System.out.println("Result of job " + jobId + " written.");
		wrapper.cleanup();

		ServiceRecycler recycler = new ServiceRecycler();
		recycler.init();
		recycler.regService(folderName, service, 0L);
		System.out.println("Service " + fqsn + " registered for recycling: see the server log.");
		// The name here is the folder/name.type form, not fqsn.
		recycler.unregService(ServiceNameBuilder.buildFQServiceName(folderName, args[1], args[2]));
		recycler.clean();
	}
}
