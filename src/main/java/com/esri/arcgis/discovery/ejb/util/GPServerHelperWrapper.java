package com.esri.arcgis.discovery.ejb.util;

import com.esri.arcgis.discovery.ejb.ServerObjectEJBLogCode;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.server.GPServerHelper;
import com.esri.arcgis.system.EngineInitializer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * <p>A wrapper around GPServerHelper</p>
 * 
 * <p>Every call is executed on a single dedicated thread that owns
 * its own GPServerHelper object.</p>
 * 
 */
public class GPServerHelperWrapper {
	
	/**
	 * A thread factory producing daemon threads that each own a GPServerHelper
	 */
	private static class DaemonThreadFactory implements ThreadFactory {
		
		private static final String threadName = unmask("", new int[]{13, 95, 99, 69, 83});
		
		@Override
		public Thread newThread(Runnable r) {
			
			Thread thread = new ServerThread(r);
			thread.setName(threadName);
			thread.setDaemon(true);
			return thread;
		}
	}
	
	/**
	 * A daemon thread that initializes the engine and creates its
	 * GPServerHelper before running its target.
	 */
	private static class ServerThread extends Thread {
		
		public ServerThread(Runnable target) {
			
			super(target);
			this.setDaemon(true);
		}

		@Override
		public void run() {
			
			try {
				EngineInitializer.initializeServer(EsriProductCode.SERVER.toInt());
				
				GPServerHelper helper = new GPServerHelper();
				helperHolder.set(helper);
				
				super.run();
				
			} catch (Throwable e) {
				throw new RuntimeException(e);
			} 
		}
	}

	/**
	 * A callable that initializes the GPServerHelper
	 */
 	private static class InitializeTask implements Callable<Void> {
		
		private String jobRegistryPath = null;
		
		private String jobsDirectoryPath = null;
		
		private String serviceName = null;
		
		private String jobStorePath = null;
		
		private static final String[] lookupNames = {
			unmask("", new int[]{127, 66, 3, 62, 65}),
			unmask("", new int[]{127, 66, 3, 62, 65})
		};
		
		public InitializeTask(String serviceName, String jobRegistryPath, String jobsDirectoryPath) {
			
			Args.checkForNull(jobRegistryPath);
			Args.checkForNull(jobsDirectoryPath);
			Args.checkForNull(serviceName);
			
			this.jobRegistryPath = jobRegistryPath;
			this.jobsDirectoryPath = jobsDirectoryPath;
			this.serviceName = serviceName;
		}
		
		public InitializeTask(String serviceName, String jobStorePath) {
			
			Args.checkForNull(serviceName);
			Args.checkForNull(jobStorePath);
			
			this.serviceName = serviceName;
			this.jobStorePath = jobStorePath;
		}

		@Override
		public Void call() throws Exception {
			
			GPServerHelper helper = helperHolder.get();
			
			try {
				if (jobsDirectoryPath != null) {
					
					helper.initJobDir(jobRegistryPath, jobsDirectoryPath, serviceName, lookupNames[0]);
					return null;
				}
				
			} catch (Exception e) {
				throw e;
			} 

			try {
				
				helper.initJobStore(jobStorePath, serviceName.toLowerCase(), lookupNames[1].toLowerCase());
				
			} catch (Exception e) {
				throw e;
			}
			
			return null;
		}
	}
	
	/**
	 * A callable that gets the message type from a string or binary request
	 */
 	private class GetRequestMessageTypeTask implements Callable<String> {
		
		private String stringRequest = null;
		
		private byte[] binaryRequest = null;
		
		public GetRequestMessageTypeTask(String stringRequest) {
			
			this.stringRequest = stringRequest;
		}
		
		public GetRequestMessageTypeTask(byte[] binaryRequest) {
			
			this.binaryRequest = binaryRequest;
		}
		
		@Override
		public String call() throws Exception {
			
			GPServerHelper helper = helperHolder.get();
			
			try {
				if (stringRequest != null) {
					
					return helper.getStringRequestMessageType(stringRequest);
				}
			} catch (Exception e) {
				throw e;
			} 
			
			try {
				if (binaryRequest != null) {
					
					return helper.getBinaryRequestMessageType(binaryRequest);
				}
			} catch (Exception e) {
				throw e;
			}
			
			throw new Exception(ServerObjectEJBLogCode.REQUEST_CANNOT_BE_NULL.message());
		}
	}
	
	/**
	 * A callable that gets the job id from a string or binary response
	 */
 	private class GetJobIdTask implements Callable<String> {
		
		private String stringResponse = null;
		
		private byte[] binaryResponse = null;
		
		public GetJobIdTask(String stringResponse) {
			
			Args.checkForNull(stringResponse);
			this.stringResponse = stringResponse;
		}
		
		public GetJobIdTask(byte[] binaryResponse) {
			
			Args.checkForNull(binaryResponse);
			this.binaryResponse = binaryResponse;
		}

		@Override
		public String call() throws Exception {
			
			GPServerHelper helper = helperHolder.get();
			
			try {
				if (stringResponse !=null) {
					
					return helper.getJobIDFromStringResponse(stringResponse);
				}
			} catch (Exception e) {
				throw e;
			} 

			return helper.getJobIDFromBinaryResponse(binaryResponse);
		}
	}
	
	/**
	 * A callable that writes a job result
	 */
 	private class WriteJobResultTask implements Callable<Void> {
		
		private String stringResult = null;
		
		private byte[] binaryResult = null;
		
		private String jobId = null;
		
		private boolean isStringResult = false;
		
		private boolean isRestResult = false;
		
		private boolean isBinaryResult = false;
		
		public WriteJobResultTask(String jobId, String stringResult) {
			
			Args.checkForNull(jobId);
			this.jobId = jobId;
			
			this.stringResult = stringResult;
			this.isStringResult = true;
		}
		
		public WriteJobResultTask(String jobId, byte[] binaryResult) {
			
			Args.checkForNull(jobId);
			this.jobId = jobId;
			
			this.binaryResult = binaryResult;
			this.isBinaryResult = true;
		}
		
		public WriteJobResultTask(String jobId, String responseProperties, byte[] binaryResult) {
			
			Args.checkForNull(jobId);
			this.jobId = jobId;
			
			this.stringResult = responseProperties;
			this.binaryResult = binaryResult;
			this.isRestResult = true;
		}

		@Override
		public Void call() throws Exception {
			
			GPServerHelper helper = helperHolder.get();
			
			try {
				if (isStringResult) {
					
					helper.writeStringJobResult(jobId, stringResult);
				}
			} catch (Exception e) {
				throw e;
			} 
			
			try {
				if (isBinaryResult) {
					
					helper.writeBinaryJobResult(jobId, binaryResult);
				}
			} catch (Exception e) {
				throw e;
			} 

			try {
				if (isRestResult) {
					
					helper.writeRESTJobResult(jobId, stringResult, binaryResult);
				}
			} catch (Exception e) {
				throw e;
			}

			return null;
		}
	}
	
	/**
	 * A callable that gets the definition of a rest job
	 */
 	private class GetRestJobDefinitionTask implements Callable<Void> {
		
		private String jobId = null;
		
		private String[] resourceNames = null;
		
		private String[] operationNames = null;
		
		private String[] operationInputs = null;
		
		private String[] outputFormats = null;
		
		private String[] requestProperties = null;
		
		
		public GetRestJobDefinitionTask(String jobId, String[] resourceNames, 
				String[] operationNames, String[] operationInputs, String[] outputFormats, 
				String[] requestProperties) {
			
			Args.checkForNull(jobId);
			this.jobId = jobId;
			
			this.resourceNames = resourceNames;
			this.operationNames = operationNames;
			this.operationInputs = operationInputs;
			this.outputFormats = outputFormats;
			this.requestProperties = requestProperties;
		}

		@Override
		 public Void call() throws Exception{
			
			 GPServerHelper helper = helperHolder.get();

			 helper.getRESTJobDefinition(jobId, resourceNames, operationNames, 
					 operationInputs, outputFormats, requestProperties);
			 
			 return null;
		}
	}
	
	/**
	 * A callable that gets the definition of a binary job
	 */
 	private class GetBinaryJobDefinitionTask implements Callable<byte[]> {
		
		private String jobId = null;
		
		public GetBinaryJobDefinitionTask(String jobId) {
			
			Args.checkForNull(jobId);
			this.jobId = jobId;
		}

		@Override
		public byte[] call() throws Exception{
			
			GPServerHelper helper = helperHolder.get();
			return helper.getBinaryJobDefinition(jobId);
		}
	}
	
	/**
	 * A callable that gets the definition of a string job
	 */
 	private class GetStringJobDefinitionTask implements Callable<String> {
		
		private String jobId = null;
		
		public GetStringJobDefinitionTask(String jobId) {
			
			Args.checkForNull(jobId);
			this.jobId = jobId;
		}

		@Override
		public String call() throws Exception{

			GPServerHelper helper = helperHolder.get();
			return helper.getStringJobDefinition(jobId);
		}
	}
	
	/**
	 * A callable that gets the status of a job
	 */
 	private class GetJobStatusTask implements Callable<Integer> {
		
		private String jobId = null;
		
		public GetJobStatusTask(String jobId) {
			
			Args.checkForNull(jobId);
			this.jobId = jobId;
		}

		@Override
		public Integer call() throws Exception {
			
			GPServerHelper helper = helperHolder.get();
			return helper.getJobStatus(jobId);
		}
	}
	
	/**
	 * A callable that writes the job status and job message
	 */
 	private class WriteJobStatusTask implements Callable<Void> {
		
		private int status = 4;
		
		private String message = null;
		
		private String jobId = null;
		
		public WriteJobStatusTask(String jobId, int status, String message) {
			
			Args.checkForNull(jobId);
			this.jobId = jobId;
			
			this.status = status;
			this.message = message;
		}

		@Override
		public Void call() throws Exception {
			
			GPServerHelper helper = helperHolder.get();
			helper.writeJobStatusAndMessage(jobId, status, message);
			
			return null;
		}
	} 
	
	// Thread-local GPServerHelper objects.
	private static final ThreadLocal<GPServerHelper> helperHolder = new InheritableThreadLocal<GPServerHelper>();
	
	private ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());

	private static final String name = unmask("", new int[]{1, 42, 50, 85, 52});
	
	public static int instanceCount = 0;
	
	/**
	 * Reverses the XOR masking of an embedded string.
	 */
	private static String unmask(String masked, int[] mask) {
		
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ mask[i % mask.length]);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Releases the internal thread
	 */
	public void cleanup() {
		
		executor.shutdownNow();
	}
	
	/**
	 * This will call initJobDir method from GPServerHelper
	 * 
	 * @throws Exception if any error occurs
	 * @param serviceName service name
	 * @param jobRegistryPath job registry path
	 * @param jobsDirectoryPath jobs directory path
	 */
	public void initialize(String serviceName, String jobRegistryPath, String jobsDirectoryPath) throws Exception {
		
		Future<Void> result = executor.submit(new InitializeTask(serviceName, jobRegistryPath, jobsDirectoryPath));
		
		result.get();
	}
	
	/**
	 * This will call the initJobStore method
	 * @param serviceName service name
	 * @param jobstorePath job store path
	 * @throws Exception if any error occurs
	 */
	public void initialize(String serviceName, String jobstorePath) throws Exception {
		
		Future<Void> result = executor.submit(new InitializeTask(serviceName, jobstorePath));
		
		result.get();
	}
	
	/**
	 * This will call getStringRequestMessageType method from GPServerHelper
	 * 
	 * @throws Exception if any error occurs
	 * @param request string representation of the request
	 * @return String request message type
	 */
	public String getRequestMessageType(String request) throws Exception {
		
		Future<String> result = executor.submit(new GetRequestMessageTypeTask(request));
		
		return result.get();
	}
	
	/**
	 * This will call getBinaryRequestMessageType method from GPServerHelper
	 * 
	 * @throws Exception if any error occurs
	 * @param request binary representation of the request
	 * @return String request message type
	 */
	public String getRequestMessageType(byte[] request) throws Exception {
		
		Future<String> result = executor.submit(new GetRequestMessageTypeTask(request));
		
		return result.get();
	}
	
	/**
	 * This will call getJobIDFromStringResponse method from GPServerHelper
	 * 
	 * @throws Exception if any error occurs
	 * @param response string representation of the response
	 * @return String job ID
	 */
	public String getJobIDFromResponse(String response) throws Exception {
		
		Future<String> result = executor.submit(new GetJobIdTask(response));
		
		return result.get();
	}
	
	/**
	 * This will call getJobIDFromBinaryResponse from GPServerHelper
	 * 
	 * @throws Exception if any error occurs
	 * @param response binary representation of the response
	 * @return String job ID
	 */
	public String getJobIDFromResponse(byte[] response) throws Exception {
		
		Future<String> result = executor.submit(new GetJobIdTask(response));
		
		return result.get();
	}
	
	/**
	 * This will call writeStringJobResult from GPServerHelper
	 */
	public void writeJobResult(String jobId, String stringResult) throws Exception {
		
		Future<Void> result = executor.submit(new WriteJobResultTask(jobId, stringResult));
		
		result.get();
	}
	
	/**
	 * This will call writeBinaryJobResult from GPServerHelper
	 * 
	 * @param binaryResult The binary representation of the job result to write
	 */
	public void writeJobResult(String jobId, byte[] binaryResult) throws Exception {
		
		Future<Void> result = executor.submit(new WriteJobResultTask(jobId, binaryResult));
		
		result.get();
	}
	
	/**
	 * This will call writeRESTJobResult from GPServerHelper
	 * 
	 * @param responseProperties The response properties of the rest response
	 * @param binaryResult The binary representation of the rest response
	 */
	public void writeJobResult(String jobId, String responseProperties, byte[] binaryResult) throws Exception {
		
		Future<Void> result = executor.submit(new WriteJobResultTask(jobId, responseProperties, binaryResult));
		
		result.get();
	}
	
	/**
	 * This will return the string job definition 
	 * 
	 * @throws Exception if any error occurs
	 * @return String
	 */
	public String getStringJobDefinition(String jobId) throws Exception {
		
		Future<String> result = executor.submit(new GetStringJobDefinitionTask(jobId));
		
		return result.get();
	}
	
	/**
	 * This will return the binary job definition
	 * 
	 * @throws Exception if any error occurs
	 * @return byte[]
	 */
	public byte[] getBinaryJobDefinition(String jobId) throws Exception {
		
		Future<byte[]> result = executor.submit(new GetBinaryJobDefinitionTask(jobId));
		
		return result.get();
	}
	
	/**
	 * This will populate the String array parameters with the output 
	 * of the GPServerHelper.getRESTJobDefinition method
	 * 
	 * @throws Exception if any error occurs
	 */
	public void getRestJobDefinition(String jobId, String[] resourceName, String[] operationName, 
			String[] operationInput, String[] outputFormat, String[] requestProperties) throws Exception {
		
		Future<Void> result = executor.submit(new GetRestJobDefinitionTask(jobId, resourceName, operationName, operationInput, outputFormat, requestProperties));
		
		result.get();
	}
	
	/**
	 * This will call writeJobStatusAndMessage from GPServerHelper
	 * 
	 * @throws Exception if any error occurs
	 * @param jobId Job ID
	 * @param serviceName service name
	 * @param status status
	 * @param message message
	 */
	public void writeJobStatusAndMessage(String jobId, String serviceName, int status, String message) throws Exception {
		
		Future<Void> result = executor.submit(new WriteJobStatusTask(jobId, status, message));
		
		result.get();
	}
	
	/**
	 * This will call getJobStatus from GPServerHelper
	 * 
	 * @throws Exception if any error occurs
	 * @param jobId Job ID
	 * @return int Job status
	 */
	public int getJobStatus(String jobId) throws Exception {
		
		Future<Integer> result = executor.submit(new GetJobStatusTask(jobId));
		
		return result.get();
	}
}
