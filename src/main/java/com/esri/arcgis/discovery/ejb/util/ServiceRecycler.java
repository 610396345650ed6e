/*
 * Schedules periodic recycling runs for services on one shared daemon timer, with one task per
 * fully qualified service name. init must run before regService; otherwise scheduling fails and
 * the registration is only logged as not configured. Registering a name that already has a task
 * just raises its reference count, and unregService lowers it. The task is cancelled, dropped from
 * the map and its running table deleted only after the last release. When a run fires on time, it
 * calls beginRecycling on that service's running table and logs the count it returns.
 */
package com.esri.arcgis.discovery.ejb.util;

import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.ejb.ServerObjectEJBLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.EJBRunningTable;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ServiceRecycler
{
  private Timer timer = null;
  /**
   * Keyed by fully qualified service name and changed only under this object's lock, including the
   * removal in release, which is reached only from unregService.
   */
  private Map<String, RecycleTask> tasks = new HashMap<>();
  protected Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  private static final String timerName = decode("", 42, 81, 90, 43, 96);

  public synchronized void init()
  {
    if (this.timer == null)
    {
      // The timer thread is a daemon, so pending runs do not keep the JVM alive, and repeated init
      // calls keep the existing timer.
      this.timer = new Timer(timerName, true);
    }
  }

  public synchronized void clean() {
    if (this.timer != null) {
      // Cancelling drops every scheduled task at once; the tasks map is not touched here.
      this.timer.cancel();
      this.timer = null;
    }
  }

  public synchronized void regService(String folderName, Service serviceCfg, long timeOffset)
    throws Exception
  {
    int flag = EJBBase.controlFlag;
    String serviceName = serviceCfg.getName();
    String serviceType = serviceCfg.getType();
    String FQSN = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
    RecycleTask task = this.tasks.get(FQSN);
    try {
      // An existing task is shared: only its count grows, and its first run time and interval stay
      // as first registered.
      if (task != null) {
        task.addRef();
        return;
      }
    }
    catch (Exception e) {
      throw e;
    }
    try
    {
      int recycleStartTimeHours = serviceCfg.getRecycleStartTimeHours();
      int recycleStartTimeMins = serviceCfg.getRecycleStartTimeMins();
      int recycleInterval = serviceCfg.getRecycleInterval();
      TimeUnit recycleIntervalUnit = serviceCfg.getRecycleIntervalUnit();
      // For example, an interval of 1 with unit HOURS gives 3600000 ms.
      long intervalInMilliSecs = TimeUnit.MILLISECONDS.convert(recycleInterval, recycleIntervalUnit);
      Calendar cal = Calendar.getInstance();
      long currentTimeInMillSecs = cal.getTimeInMillis();
      // The first run is anchored to today at the configured hour and minute, with seconds and
      // milliseconds cleared.
      cal.set(Calendar.HOUR_OF_DAY, recycleStartTimeHours);
      cal.set(Calendar.MINUTE, recycleStartTimeMins);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      long startTimeInMillSecs = cal.getTimeInMillis();
      // Steps forward by whole intervals until the start lies in the future. For example, with a
      // 02:00 start, a 09:30 current time and a 3 h interval, it steps to 05:00, 08:00 and then
      // 11:00. A non-positive interval skips the loop, and scheduleAtFixedRate then rejects the
      // non-positive period, which lands in the catch below.
      while (startTimeInMillSecs <= currentTimeInMillSecs && intervalInMilliSecs > 0) {
        startTimeInMillSecs += intervalInMilliSecs;
        if (flag != 0)
        {
          break;
        }
      }
      // The constructor creates the running table and sets the count to one, so a first
      // registration needs no addRef.
      task = new RecycleTask(folderName, serviceName, serviceType, intervalInMilliSecs);
      this.tasks.put(FQSN, task);
      // timeOffset shifts only the first run; later runs follow at fixed intervals from that
      // point.
      Date firstRunTime = new Date(startTimeInMillSecs + timeOffset);
      this.timer.scheduleAtFixedRate(task, firstRunTime, intervalInMilliSecs);

      this.logger.log(Level.INFO, ServerObjectEJBLogCode.RECYCLING_INFO.params(FQSN, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(firstRunTime), Integer.valueOf(recycleInterval), recycleIntervalUnit.toString().toLowerCase()));
    }
    catch (Exception e)
    {
      // task is non-null here only if it was constructed, so its table exists and is removed along
      // with the map entry. The failure is logged as a warning, not thrown.
      if (task != null) {
        this.tasks.remove(FQSN);
        task.runningTable.deleteTable();
      }
      this.logger.log(Level.WARNING, ServerObjectEJBLogCode.RECYCLING_NOT_CONFIGURED.params(FQSN));
    }
  }

  public synchronized void unregService(String FQSN) throws Exception
  {
    try {
      // Unknown names are ignored, so extra calls after the last release do nothing.
      RecycleTask t = this.tasks.get(FQSN);
      try {
        if (t == null) {
          return;
        }
      }
      catch (Exception e) {
        throw e;
      }
      t.release();
    } catch (Exception e) {
      // failures while releasing a task are ignored
    }
  }

  // Each character is XOR-ed with one of the five key values, chosen by its position.
  private static String decode(String s, int k0, int k1, int k2, int k3, int k4)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5) {
      case 0:
        key = k0;
        break;
      case 1:
        key = k1;
        break;
      case 2:
        key = k2;
        break;
      case 3:
        key = k3;
        break;
      default:
        key = k4;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  private class RecycleTask extends TimerTask
  {
    /**
     * Half the period: a run starting this late or later is skipped, so a 1 h interval gives 30
     * min.
     */
    private long lateToleranceMillis = 0L;
    private String fqsn = null;
    private EJBRunningTable runningTable = null;
    private long refCount = 0L;
    /**
     * Text placed around the service name in the debug message logged when a run fails.
     */
    private final String[] labels = { decode("", 83, 74, 38, 27, 121), decode("", 83, 74, 38, 27, 121) };

    public RecycleTask(String folderName, String serviceName, String serviceType, long timeInMillis)
      throws Exception
    {
      this.fqsn = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
      this.lateToleranceMillis = (timeInMillis / 2L);

      this.runningTable = new EJBRunningTable(folderName, serviceName, serviceType, PathFinder.getRuntimeDir(false));
      // The table is created here and deleted either in release or on regService's failure path.
      this.runningTable.createTable();
      addRef();
    }

    public synchronized void addRef()
    {
      this.refCount += 1L;
    }

    public synchronized void release() {
      this.refCount -= 1L;
      // At zero, the task is cancelled and the timer purged so the cancelled entry leaves its
      // queue. A cancelled TimerTask cannot be scheduled again, so a later registration builds a
      // new task.
      if (this.refCount == 0L) {
        cancel();
        ServiceRecycler.this.tasks.remove(this.fqsn);
        ServiceRecycler.this.timer.purge();
        this.runningTable.deleteTable();
      }
    }

    @Override
    public void run()
    {
      try
      {
        // scheduledExecutionTime is when this run was due. With fixed-rate scheduling, runs
        // delayed by a busy timer thread fire back to back to catch up, and this check drops the
        // stale ones.
        long lateness = System.currentTimeMillis() - scheduledExecutionTime();
        if (lateness >= this.lateToleranceMillis)
        {
          return;
        }
        int numOfConn = this.runningTable.beginRecycling();
        try {
          if (numOfConn > 0) {
            ServiceRecycler.this.logger.log(Level.INFO, ServerObjectEJBLogCode.RECYCLING_BEGINS.params(this.fqsn, Integer.valueOf(numOfConn)));

            int flag = EJBBase.controlFlag;
            if (flag == 0)
              return;
          }
          ServiceRecycler.this.logger.log(Level.DEBUG, ServerObjectEJBLogCode.RECYCLING_BEGINS.params(this.fqsn, Integer.valueOf(numOfConn)));
        }
        catch (Exception e) {
          throw e;
        }
      } catch (Exception e) {
        // Any failure in a run is logged at debug level and swallowed, so no exception reaches the
        // timer thread, which would otherwise stop every scheduled task.
        ServiceRecycler.this.logger.debug(this.labels[1] + this.fqsn + this.labels[0] + e.getLocalizedMessage());
      }
    }
  }
}
