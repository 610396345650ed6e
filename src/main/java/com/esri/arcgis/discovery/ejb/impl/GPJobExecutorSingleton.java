/*
 * Runs queued geoprocessing jobs for one service in the background. At startup it reads the folder
 * and service names from the session context. A daemon thread then keeps retrying to load the
 * service configuration until it succeeds or the bean stops. On success it sets up the job helper
 * for either a cloud job store or a local job directory, then starts one scanner thread and up to
 * the per-node instance limit of executor threads. The scanner moves found jobs into a shared
 * queue while the availableSlots counter shows free executors, and the executors send each job to
 * the service as a SOAP request.
 */
package com.esri.arcgis.discovery.ejb.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SecurityCredential;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.util.GPJobUtil;
import com.esri.arcgis.discovery.ejb.ArcGISServerEJBException;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.ejb.ServerObjectEJBLogCode;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.ejb.util.GPServerHelperWrapper;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.gp.CloudJobScanner;
import com.esri.arcgis.discovery.util.gp.DirJobScanner;
import com.esri.arcgis.discovery.util.gp.Job;
import com.esri.arcgis.discovery.util.gp.JobStoreUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;

import org.apache.openejb.client.Client;

@Singleton
public class GPJobExecutorSingleton {
  
  private static final boolean traceEnabled = false;
  /**
   * Milliseconds the scanner sleeps before each capacity check and scan pass.
   */
  public static final long CAPACITY_CHECK_INTERVAL = 1000L;
  
  /**
   * Injected by the container before init runs; init reads the folder and service names from it.
   */
  @Resource
  public SessionContext serverCtx = null;
  
  private String folderName = null;
  private String serviceName = null;
  private String fqServiceName = null;
  private String serviceLookupName = null;
  /**
   * Non-null only when the service's job directory is a cloud store and processing it returned a
   * configuration; the scanner then uses a cloud scanner.
   */
  private JSONObject cloudConfig = null;
  private Logger logger = null;
  private GPServerHelperWrapper helperWrapper = null;
  private AdminClient adminClient = null;
  private ServicesDirectory servicesDirectory = null;
  /**
   * Filled by startExecution as threads start; nothing removes entries.
   */
  private ArrayList<ExecutorThread> executorThreads = null;
  /**
   * Unbounded queue shared by the scanner, which fills it, and the executors, which poll it.
   */
  private LinkedBlockingQueue<Job> jobQueue = null;
  /**
   * Volatile so the daemon threads' loops see the write made by shutdown.
   */
  private volatile boolean stopped = false;
  /**
   * Replaced by the service's per-node instance limit before any thread starts.
   */
  private int maxInstances = 2;
  /**
   * Set only for a local job directory and left null in the cloud case.
   */
  private String jobDirectory = null;
  private ScannerThread scannerThread = null;
  /**
   * Free executor count: set to maxInstances, decremented when an executor takes a job and
   * restored in its finally block. With maxInstances 2 and two jobs running it reads 0, and the
   * scanner skips scanning.
   */
  private AtomicInteger availableSlots = null;
  /**
   * Becomes true only after startExecution returns, so the retry loop stops and a second call
   * starts no threads.
   */
  private AtomicBoolean initialized = null;
  
  // Pause between initialization attempts
  private volatile long retryInterval = 1000L;

  /**
   * Lookup keys, log fragments and request property names, read by index throughout the class.
   */
  private static final String[] strings;

  // Restores the masked string constants and registers the client retry condition
  static
  {
    strings = new String[] {
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode("")
    };
    executeJobSoapRequest = decode("");
    BEAN_NOT_FOUND_MSG = decode("");
    INVALID_RESPONSE_SERVER = decode("");
    UNKNOWN_CONTAINER_EXCEPTION = decode("");
    CONNECTION_RESET_MSG = decode("");
    // Registered once when the class loads, before any instance makes remote calls.
    Client.addRetryCondition(RemoteException.class);
  }
  
  /**
   * Assigned in the static block above; these declarations have no initializers, so those
   * assignments are kept.
   */
  public static String executeJobSoapRequest;
  /**
   * A failure carrying this message makes sendRequest wait and retry instead of failing the job.
   */
  public static String BEAN_NOT_FOUND_MSG;
  
  /**
   * Either of these two messages makes lookupService rebuild the services directory and look the
   * service up again.
   */
  public static String INVALID_RESPONSE_SERVER;
  public static String UNKNOWN_CONTAINER_EXCEPTION;
  /**
   * Together with a RemoteException, this message makes sendRequest rethrow at once rather than
   * retry.
   */
  public static String CONNECTION_RESET_MSG;

  private static String decode(String encoded)
  {
    // XOR undoes itself, so applying the same five masks again gives back the input.
    return decode(encoded, 7, 17, 100, 108, 61);
  }

  // XORs each character with the mask value chosen by its position modulo five
  private static String decode(String encoded, int mask0, int mask1, int mask2, int mask3, int mask4)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      // The mask repeats every five characters: index 7 gives 7 % 5 = 2, so mask2 is used. With
      // mask0 = 7, the character 'A' (65) at index 0 becomes 70, 'F'.
      switch (i % 5)
      {
      case 0:
        mask = mask0;
        break;
      case 1:
        mask = mask1;
        break;
      case 2:
        mask = mask2;
        break;
      case 3:
        mask = mask3;
        break;
      default:
        mask = mask4;
        break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
  
  /**
   * Builds the logger here so init and getSessionContextProperty can log; the admin client and
   * services directory are created on first use.
   */
  public GPJobExecutorSingleton() {
    logger  = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),
                                            PathFinder.getEtcDir(false),
                                            PathFinder.getDefaultStatsDir());
    helperWrapper = new GPServerHelperWrapper();
    adminClient = null;
    servicesDirectory = null;
    executorThreads = new ArrayList<>();
    jobQueue = new LinkedBlockingQueue<>();
    stopped = false;
    availableSlots = new AtomicInteger();
    initialized = new AtomicBoolean(false);
  }
  
  @PostConstruct
  public void init()
  {
    try
    {
      // Both properties must be present or getSessionContextProperty throws, but an empty folder
      // name is turned into null.
      folderName = getSessionContextProperty(serverCtx, strings[14]);
      if ((folderName == null) || (folderName.equals(""))) {
        folderName = null;
      }
      serviceName = getSessionContextProperty(serverCtx, strings[13]);
      

      fqServiceName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, null);
      logger.debug(strings[12] + fqServiceName + strings[16]);
      
      serviceLookupName = ServiceNameBuilder.getServiceLookupName(folderName, serviceName, strings[15]);
      

      // The configuration is loaded on a separate thread, so init returns without waiting for the
      // service configuration to exist.
      InitializerThread initThread = new InitializerThread();
      initThread.start();
    } catch (Exception e) {
      throw new ArcGISServerEJBException(e);
    }
  }
  
  public class InitializerThread
    extends Thread
  {
    private final String threadName;
    
    {
      threadName = decode("", 68, 46, 71, 112, 73);
    }
    
    public InitializerThread() { setDaemon(true);
      setName(threadName);
    }
    
    @Override
    public void run() {
      // A FileNotFoundException means the configuration is not there yet, so the loop sleeps
      // retryInterval and tries again. An interrupt ends the thread quietly. Any other exception
      // ends the thread with initialized still false.
      while (!initialized.get() && !stopped) {
        try {
          startExecution();
          initialized.set(true);
        } catch (FileNotFoundException ex) {
          try {
            Thread.sleep(retryInterval);
          } catch (InterruptedException ie) {
            return;
          }
        } catch (InterruptedException e) {
          return;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
  }
  
  /**
   * Synchronized, and it checks initialized first, so two callers cannot both start scanner and
   * executor threads.
   */
  private synchronized void startExecution()
    throws Exception
  {
    boolean singlePass = GPServerBean.singlePass;
    if (initialized.get()) {
      return;
    }
    adminClient = new AdminClient();
    Service s = adminClient.getService(folderName, serviceName, strings[22]);
    // Thrown as FileNotFoundException so the initializer thread treats a missing service as
    // something to retry.
    if (s == null) {
      throw new FileNotFoundException(ServerObjectEJBLogCode.SERVICE_CFG_NOT_FOUND.params(fqServiceName).message());
    }
    String cloudLocation = null;
    String localJobDir = s.getServiceProperty(strings[27]);
    // If the cloud branch gets a null configuration, neither cloudConfig nor jobDirectory is set.
    // The scanner then finds no store and, outside single-pass mode, skips every pass.
    if (JobStoreUtil.isCloudJobDirectory(localJobDir))
    {
      cloudConfig = GPJobUtil.processCloudStoreJobDir(localJobDir, s, logger);
      if (cloudConfig != null)
      {
        cloudLocation = localJobDir;
        helperWrapper.initialize(fqServiceName, cloudConfig.toString());
        logger.debug(strings[17] + cloudLocation);
      }
    }
    else
    {
      logger.debug(strings[23] + fqServiceName + strings[19] + localJobDir + strings[21]);
      
      // At least one job registry directory must be configured; only the first one is used.
      ServerDirectory[] jobRegDirs = adminClient.getAllDirectories(ServerDirectoryType.JOBREGISTRY);
      if (jobRegDirs.length == 0) {
        throw new Exception(ServerObjectEJBLogCode.SERVER_DIR_NOT_CONFIGURED.params(ServerDirectoryType.JOBREGISTRY, strings[18]).message());
      }
      String registryDir = jobRegDirs[0].getDirectoryPath() + File.separator + strings[24];
      
      logger.debug(strings[25] + registryDir + strings[26]);
      
      helperWrapper.initialize(fqServiceName, registryDir, localJobDir);
      

      // For local directory "/data/jobs" and service name "MyTool" this is "/data/jobs/mytool"
      // plus the suffix held in strings[20].
      jobDirectory = (localJobDir + File.separator + fqServiceName.toLowerCase() + strings[20]);
    }
    logger.debug(strings[28]);
    

    maxInstances = s.getMaxInstancesPerNode();
    

    // The slot count is still zero at this point. The scanner makes its first check only after its
    // one-second sleep.
    scannerThread = new ScannerThread();
    scannerThread.start();
    
    availableSlots.set(maxInstances);
    // One executor per allowed instance; in single-pass mode the loop stops after the first. A
    // limit of zero or less starts no executors.
    for (int i = 1; i <= maxInstances; i++)
    {
      ExecutorThread execThread = new ExecutorThread();
      executorThreads.add(execThread);
      execThread.start();
      if (singlePass) {
        break;
      }
    }
  }
  
  @PreDestroy
  public void shutdown()
  {
    // Threads check the flag at their next loop pass. An idle executor may take up to its
    // ten-second poll timeout to notice.
    stopped = true;
    helperWrapper.cleanup();
  }
  
  /**
   * Returns the looked-up value. A null result or an IllegalArgumentException from the lookup both
   * lead to a SEVERE log entry and an exception. When called from init, fqServiceName is still
   * null in that message.
   */
  protected String getSessionContextProperty(SessionContext context, String propertyName)
    throws Exception
  {
    try
    {
      String value = (String)context.lookup(propertyName);
      if (value != null) {
        return value;
      }
    }
    catch (IllegalArgumentException ignored) {}
    try
    {
      logger.log(Level.SEVERE, ServerObjectEJBLogCode.MISSING_REQUIRED_PROPERTY.params(propertyName, fqServiceName));
      throw new Exception(ServerObjectEJBLogCode.MISSING_REQUIRED_PROPERTY.params(propertyName, fqServiceName).message());
    }
    catch (Exception e)
    {
      throw e;
    }
  }
  
  private GISService lookupService(String serviceLookupName)
    throws Exception
  {
    GISService gpService = null;
    // Creates the admin client and services directory on first use from the cluster lookup
    // information.
    if ((adminClient == null) || (servicesDirectory == null))
    {
      adminClient = new AdminClient();
      Map lookupInfo = adminClient.getClusterLookupInfos();
      servicesDirectory = new ServicesDirectory(lookupInfo);
    }
    try
    {
      gpService = (GISService)servicesDirectory.lookup(serviceLookupName, false);
    }
    catch (Exception ex)
    {
      // Only these two messages trigger a rebuild from fresh lookup information, a five-second
      // wait and one more lookup; all other failures go to the caller.
      if ((ExceptionUtil.containsMessage(ex, INVALID_RESPONSE_SERVER)) || (ExceptionUtil.containsMessage(ex, UNKNOWN_CONTAINER_EXCEPTION)))
      {
        logger.debug(strings[29] + serviceLookupName + strings[30] + ex.getMessage());
        
        Map lookupInfo = adminClient.getClusterLookupInfos();
        servicesDirectory = new ServicesDirectory(lookupInfo);
        Thread.sleep(5000L);
        gpService = (GISService)servicesDirectory.lookup(serviceLookupName, true);
      }
      else
      {
        throw ex;
      }
    }
    return gpService;
  }
  
  private Request buildRequest(String jobID, JSONObject reqProps)
    throws Exception
  {
    // The target defaults to SERVER_OBJECT. Each optional property is copied only when its key is
    // present in reqProps, and null reqProps leaves only the defaults.
    RequestTarget target = RequestTarget.SERVER_OBJECT;
    SoapRequest newRequest = null;
    if ((reqProps != null) && (reqProps.has(strings[0]))) {
      // RequestTarget.valueOf throws IllegalArgumentException for an unknown name; the executor
      // logs it and moves on.
      target = RequestTarget.valueOf(reqProps.getString(strings[7]));
    }
    newRequest = new SoapRequest(target);
    if ((reqProps != null) && (reqProps.has(strings[2]))) {
      newRequest.setEnvProperty(strings[11], reqProps.getString(strings[8]));
    }
    if ((reqProps != null) && (reqProps.has(strings[5]))) {
      newRequest.setEnvProperty(strings[1], reqProps.getString(strings[10]));
    }
    if ((reqProps != null) && (reqProps.has(strings[4])))
    {
      SecurityCredential credential = new SecurityCredential();
      credential.setUsername(reqProps.getString(strings[9]));
      credential.setRoles(reqProps.getString(strings[3]));
      newRequest.setSecurityCredential(credential);
    }
    // Puts the job ID into the template by replacing every occurrence of the placeholder in
    // strings[6].
    newRequest.setSoapRequest(executeJobSoapRequest.replace(strings[6], jobID));
    newRequest.setJobID(jobID);
    return newRequest;
  }
  
  private Response sendRequest(Request request, String serviceLookupName)
    throws Exception
  {
    GISService gpService = lookupService(serviceLookupName);
    if (gpService == null)
    {
      logger.log(Level.SEVERE, ServerObjectEJBLogCode.SERVICE_CFG_NOT_FOUND.params(serviceLookupName));
      throw new Exception(ServerObjectEJBLogCode.SERVICE_CFG_NOT_FOUND.params(serviceLookupName).message());
    }
    // Keeps calling the same service object until a call succeeds or an error is rethrown; null is
    // returned only if stopped becomes true first.
    while (!stopped)
    {
      try
      {
        return gpService.handleRequest(request);
      }
      catch (Exception ex)
      {
        logger.debug(strings[31] + fqServiceName + "");
        // This check must come before the general RemoteException check, or a connection reset
        // would be retried like other remote failures.
        if ((ExceptionUtil.contains(ex, RemoteException.class)) && 
          (ExceptionUtil.containsMessage(ex, CONNECTION_RESET_MSG)))
        {
          throw ex;
        }
        if ((ExceptionUtil.containsMessage(ex, BEAN_NOT_FOUND_MSG)) || (ExceptionUtil.contains(ex, RemoteException.class)))
        {
          logger.debug(strings[32] + fqServiceName + "" + ex.getMessage());
          Thread.sleep(5000L);
        }
        else
        {
          throw ex;
        }
      }
    }
    return null;
  }
  
  /**
   * Errors are logged, not thrown, so a failed status write cannot stop the executor loop.
   */
  private void updateJobStatus(String jobID, String fqServiceName, int jobStatus, String jobMsg)
  {
    try
    {
      helperWrapper.writeJobStatusAndMessage(jobID, fqServiceName, jobStatus, jobMsg);
    }
    catch (Exception ex)
    {
      logger.log(Level.SEVERE, ServerObjectEJBLogCode.JOB_UPDATE_FAILED.params(fqServiceName, jobID), ex);
    }
  }
  
  public class ScannerThread
    extends Thread
  {
    private final String[] messages;
    
    {
      messages = new String[] {
        decode("", 35, 21, 29, 105, 41),
        decode("", 35, 21, 29, 105, 41),
        decode("", 35, 21, 29, 105, 41)
      };
    }
    
    public ScannerThread() { setDaemon(true);
      setName(messages[0]); }
    
    @Override
    public void run()
    {
      boolean singlePass = GPServerBean.singlePass;
      logger.debug(ServerObjectEJBLogCode.STARTING_SCANNER_THREAD.message());
      File jsDir = null;
      // A local job directory takes priority; the cloud scanner is used only when no job directory
      // is set.
      if (jobDirectory != null) {
        jsDir = new File(jobDirectory + File.separator + messages[1]);
      }
      Job.IJobScanner scanner = null;
      if (jsDir != null) {
        scanner = new DirJobScanner(jsDir);
      } else if (cloudConfig != null) {
        scanner = new CloudJobScanner(fqServiceName, cloudConfig, logger);
      }
      while (!stopped)
      {
        try
        {
          Thread.sleep(CAPACITY_CHECK_INTERVAL);
          // In single-pass mode neither check skips, so the pass always runs.
          if ((availableSlots.get() <= 0 && !singlePass)
              || (cloudConfig == null && jobDirectory == null && !singlePass)) {
            continue;
          }
          // Waits until the subdirectory under the job directory exists before scanning it.
          if (jobDirectory != null && !jobDirectory.isEmpty() && !jsDir.exists() && !singlePass) {
            continue;
          }
          // Keep handing jobs to the executors while the scanner reports more were queued
          while (scanner.pluckJobsAndPutIntoExecutorQueue(jobQueue, availableSlots)) {}
        }
        catch (InterruptedException ie)
        {
          logger.log(Level.DEBUG, ServerObjectEJBLogCode.STOPPING_SCANNER.params(fqServiceName),
              new String[] { ie.getLocalizedMessage() });
          return;
        }
        catch (Exception e)
        {
          logger.debug(messages[2] + e.getLocalizedMessage());
          if (singlePass) {
            break;
          }
        }
      }
    }
  }
  
  public class ExecutorThread
    extends Thread
  {
    private final String threadName;
    
    {
      threadName = decode("", 60, 127, 63, 123, 84);
    }
    
    public ExecutorThread() { setDaemon(true);
      setName(threadName);
    }
    
    @Override
    public void run()
    {
      boolean singlePass = GPServerBean.singlePass;
      for (;;)
      {
        boolean slotTaken = false;
        try
        {
          if (GPJobExecutorSingleton.this.stopped) {
            break;
          }
          try
          {
            // The ten-second timeout makes an idle executor check the stopped flag at least that
            // often.
            Job job = 
              GPJobExecutorSingleton.this.jobQueue.poll(10L, TimeUnit.SECONDS);
            if (job != null)
            {

              // Set before the decrement so the finally block gives back exactly one slot per job
              // taken, even if running the job throws.
              slotTaken = true;
              GPJobExecutorSingleton.this.availableSlots.decrementAndGet();
              String jobID = job.getJobID();
              
              logger.debug(ServerObjectEJBLogCode.GP_JOB_EXECUTING.params(jobID).message());
              

              // Jobs whose stored status is 1 or 2 are not sent again; any other status is
              // executed.
              int jobStatus = helperWrapper.getJobStatus(jobID);
              if ((jobStatus != 1) && 
                (jobStatus != 2))
              {
                Request request = 
                  buildRequest(jobID, job.getRequestProperties());
                try
                {
                  sendRequest(request, serviceLookupName);
                }
                catch (Exception ex)
                {
                  logger.debug(ex.getMessage());
                  // Usage timeouts are not logged as SEVERE, but the job is still given status 5
                  // with the exception message.
                  if (!ExceptionUtil.contains(ex, AGSUsageTimeoutException.class))
                  {
                    logger.log(Level.SEVERE, ServerObjectEJBLogCode.JOB_EXECUTION_FAILED.params(fqServiceName, jobID));
                  }
                  updateJobStatus(jobID, fqServiceName, 5, ex.getMessage());
                }
              }
            }
          }
          catch (InterruptedException ie) {
            logger.debug(ServerObjectEJBLogCode.STOPPING_EXECUTOR.message() + ie.getLocalizedMessage());
            return;
          }
          catch (Exception e)
          {
            logger.debug(e.getLocalizedMessage());
            if (singlePass) {
              break;
            }
          }
        }
        finally
        {
          // Only a thread that took a job gives a slot back, so a poll that timed out leaves the
          // count unchanged.
          if (slotTaken) {
            GPJobExecutorSingleton.this.availableSlots.incrementAndGet();
          }
        }
        // In single-pass mode each executor makes one attempt to take and run a job.
        if (singlePass) {
          break;
        }
      }
    }
  }
}
