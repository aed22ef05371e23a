/*
 * Runs report and member-list requests asynchronously on a bounded thread pool and hands back
 * request IDs that callers later use to fetch, poll or cancel results. Each submission wraps a
 * task in a ReportRequestFuture, stores it in a concurrent map by request ID, and then runs it on
 * the current executor. get waits on that future and removes the entry once a result or error is
 * delivered, and finished results that nobody fetches are swept after they expire. reportManager
 * and appContext must be set before any request runs, because the tasks and getMembers read them.
 */
package com.calrodor.analyzer.report;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;

public class ReportRequestService {

  com.calrodor.analyzer.service.ReportService reportManager;
  com.calrodor.analyzer.service.AppContext appContext;
  static Log log = LogFactory.getLog(ReportRequestService.class);
  /**
   * Time of the last sweep; starting at 0 makes the first submission sweep.
   */
  private long lastCleanupMillis = 0;
  /**
   * Request ID to future. Entries remain after completion until they are fetched, cancelled by ID
   * or expired by cleanupFutureMap.
   */
  private Map<String, ReportRequestFuture> futures;
  private ThreadPoolExecutor executor;
  private int resultCleanupSec;
  private int resultExpireSec;

  public ReportRequestService(int queueCapacity, int corePoolSize, int maxPoolSize, int keepAliveSec, int expire, int cleanup) {
    resultExpireSec = expire;
    resultCleanupSec = cleanup;
    futures = new ConcurrentHashMap<String, ReportRequestFuture>();
    reconfigure(queueCapacity, corePoolSize, maxPoolSize, keepAliveSec);        
  }

  /**
   * Swaps in a new executor and shuts down the old one, which lets the old one's queued and
   * running tasks finish while refusing new ones. With the bounded ArrayBlockingQueue, the pool
   * runs corePoolSize threads, grows toward maxPoolSize only once the queue is full, and rejects
   * submissions beyond that. A queueCapacity below 1 makes ArrayBlockingQueue throw.
   */
  public void reconfigure(int queueCapacity, int corePoolSize, int maxPoolSize, int keepAliveSec) {
    BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(queueCapacity);
    ThreadFactory daemonFactory = new DaemonThreadFactory(this);
    ThreadPoolExecutor previous = executor;
    executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSec, TimeUnit.SECONDS, workQueue, daemonFactory);
    if (previous != null) {
      previous.shutdown();
    }
  }
  
  public void setReportManager(com.calrodor.analyzer.service.ReportService reportManager) {
    this.reportManager = reportManager;
  }

  /**
   * Unknown or already-removed IDs throw IllegalStateException. The entry is removed before
   * cancelling, so a later get for this ID also throws IllegalStateException instead of reporting
   * the cancellation.
   */
  public boolean cancel(String id) {
    ReportRequestFuture future = futures.get(id);
    if (future == null) {
      String errorMsg = "future was null for key: " + id;
      log.debug(errorMsg);
      throw new IllegalStateException(errorMsg);
    }
    if (future != null) {
      futures.remove(id);
      return future.cancel();
    }
    return false;
  }

  /**
   * Waits without a time limit (-1) and removes the entry.
   */
  public ReportResult get(String id) {
    return get(id, -1);
  }

  public ReportResult get(String id, int waitSec) {
    return get(id, waitSec, true);
  }

  /**
   * waitSec -1 blocks until the task is done; any other value waits that many seconds, so 0 just
   * polls. A timeout returns null and keeps the entry for another call. Every error path removes
   * the entry, while removeAfterGet false keeps it after success so the result can be fetched
   * again.
   */
  public ReportResult get(String id, int waitSec, boolean removeAfterGet) {
    final ReportRequestFuture future = futures.get(id);
    if (future == null) {
      String errorMsg = "future was null for uuid: " + id;
      log.debug(errorMsg);
      throw new IllegalStateException(errorMsg);
    }
    ReportRequest reportRequest = future.getRequest();
    ReportResult result = null;
    try {      
      if (waitSec == -1) {
        result = future.get();
      } else {
        result = future.get(waitSec, TimeUnit.SECONDS);
      }
    } catch (TimeoutException e) {
      log.debug("TimeoutException: " + reportRequest.toString());
      // we haven't errored out, so don't remove the future.
      // we have timed out, so since the future is still there, the caller should come back later
      return null; 
    } catch (InterruptedException e) {
      // The calling thread was interrupted while waiting, and the request is reported as
      // cancelled.
      futures.remove(id);
      log.debug("InterruptedException: " + reportRequest.toString());
      throw new ReportCancelledException(future.getRequest());
    } catch (CancellationException e) {
      futures.remove(id);
      log.debug("CancellationException: " + reportRequest.toString());
      throw new ReportCancelledException(future.getRequest());
    } catch (ExecutionException e) {
      futures.remove(id);
      // A cancelled task is reported as ReportCancelledException whatever its cause.
      if (future.isCancelled()) {
        log.debug("ExecutionException: " + reportRequest.toString());
        throw new ReportCancelledException(future.getRequest());
      } else {
        log.debug("ExecutionException: " + reportRequest.toString(), e);
      }
      // Known unchecked causes are rethrown as they are, so callers see the task's own exception;
      // any other cause is wrapped in RuntimeException.
      if (e.getCause() instanceof RequestException) {
        throw (RequestException)e.getCause();
      }
      if (e.getCause() instanceof QueryException) {
        throw (QueryException)e.getCause();
      }
      if (e.getCause() instanceof ReportCancelledException) {
        throw (ReportCancelledException)e.getCause();
      }
      if (e.getCause() instanceof ReportException2) {
        throw (ReportException2)e.getCause();
      }

      throw new RuntimeException(e);
    }
    assert(result != null);
    
    if (removeAfterGet) {
      futures.remove(id);
    }
    return result;
  }
  
  /**
   * Runs on the caller's thread; nothing is queued or stored in futures.
   */
  public ReportResult runReportSync(com.calrodor.analyzer.content.AnalysisContext analysisContext, ReportDefinition reportSpec) {
    ReportRequest request = reportManager.createReportRequest(analysisContext, reportSpec);
    return reportManager.runReport(request);
  }

  public String validateCalculatedMeasure(com.calrodor.analyzer.content.AnalysisContext analysisContext, ReportDefinition reportSpec, String mdx) {
    return reportManager.validateCalculatedMeasure(analysisContext, reportSpec, mdx);
  }
  
  /**
   * Returns at once with the request ID; pass that ID to get to obtain the result.
   */
  public String runReport(com.calrodor.analyzer.content.AnalysisContext analysisContext, ReportDefinition reportSpec) {
    ReportRequest request = reportManager.createReportRequest(analysisContext, reportSpec);
    return createAndExecuteFuture(new ReportRunTask(this, request), request);    
  }

  /**
   * The future is registered before execution, so a get that races a fast task still finds it. A
   * rejected submission removes only this exact mapping and rethrows RejectedExecutionException to
   * the caller.
   */
  private String createAndExecuteFuture(Callable<ReportResult> callable, ReportRequest reportRequest) {
    ReportRequestFuture future = new ReportRequestFuture(callable, reportRequest);
    String id = reportRequest.getID();
    futures.put(id, future);
    // Sweeping happens only here, on submissions, so an idle service keeps its expired entries.
    cleanupFutureMap();
    try {
      executor.execute(future);
    } catch (RejectedExecutionException e) {
      futures.remove(id, future);
      throw e;
    }
    return id;
  }
  
  public String getMembers(com.calrodor.analyzer.content.AnalysisContext analysisContext, ReportDefinition reportSpec, String fieldUid, boolean useDisplayLabels) {
    ReportRequest reportRequest = reportManager.createReportRequest(analysisContext, reportSpec);
    String f = fieldUid;
    boolean ul = useDisplayLabels;
    // Member lists are capped by the filter.members.max.count property, 200 when unset; a
    // non-numeric value throws NumberFormatException.
    int maxCount = Integer.valueOf(appContext.getProperty("filter.members.max.count", "200"));
    MembersTask task = new MembersTask(this, reportRequest, f, ul, maxCount);
    return createAndExecuteFuture(task, reportRequest);    
  }
 
  /**
   * Only finished futures with a recorded completion time are removed, so queued and running ones
   * stay. Example with cleanup 60 and expire 300: a result done at time T is dropped on the first
   * submission after T+300s that also comes more than 60s after the previous sweep.
   */
  private void cleanupFutureMap() {
    // lets clean up prior abandoned results
    long now = System.currentTimeMillis();
    if (now - lastCleanupMillis > resultCleanupSec * 1000) {
      Iterator<Map.Entry<String, ReportRequestFuture>> iterator = futures.entrySet().iterator();
      while(iterator.hasNext()) {
        ReportRequestFuture f = iterator.next().getValue();
        if (f.isDone() && f.getCompletionTime() > 0) {
          if (now - f.getCompletionTime() > resultExpireSec * 1000) {
            log.debug("Remove expired result:" + f.getRequest().toString());
            iterator.remove();
          }
        }
      }
      lastCleanupMillis = now;
    }
  }

  /**
   * Cancels every request whose content has a catalog equal to the given context's. Entries stay
   * in the map; because cancelling completes the future, they are later fetched as
   * ReportCancelledException or swept on expiry.
   */
  public void cancel(com.calrodor.analyzer.content.AnalysisContext analysisContext) {
    Iterator<Map.Entry<String, ReportRequestFuture>> iterator = futures.entrySet().iterator();
    while(iterator.hasNext()) {
      ReportRequestFuture f = iterator.next().getValue();
      com.calrodor.analyzer.content.AnalysisContext future = f.getRequest().getContent();
      if (future != null && analysisContext.getCatalog().equals(future.getCatalog())) {
        f.cancel();
      }
    }
  }

  /**
   * Cancels all tracked requests, interrupting running ones, then shuts down the executor without
   * waiting for it.
   */
  public void shutdown(int waitSec) {
    Iterator<Map.Entry<String, ReportRequestFuture>> iterator = futures.entrySet().iterator();
    while(iterator.hasNext()) {
      ReportRequestFuture f = iterator.next().getValue();
      f.cancel();
    }
    executor.shutdown();
  }
  
  public void setCVAppContext (com.calrodor.analyzer.service.AppContext context) {
    appContext = context;
  }
  
  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    // The executor is read once, so all three counts come from one pool even if reconfigure swaps
    // it in the meantime.
    ThreadPoolExecutor pool = executor;
    buffer.append(ReportRequestService.class.getName() + " | ");
    buffer.append("total task:" + pool.getTaskCount() + " | ");
    buffer.append("active task:" + pool.getActiveCount() + " | ");
    buffer.append("completed task:" + pool.getCompletedTaskCount());
    return buffer.toString();
  }

  @ManagedAttribute(description="When a new request is submitted, if clean up interval has elapsed, then perform clean up of prior abandoned requests.")
  public int getResultCleanupSec() {
    return resultCleanupSec;
  }

  public void setResultCleanupSec(int resultCleanupSec) {
    this.resultCleanupSec = resultCleanupSec;
  }

  @ManagedAttribute(description="A request is considered abandoned when it is completed/done and no one has retrieved it's results.")
  public int getResultExpireSec() {
    return resultExpireSec;
  }

  public void setResultExpireSec(int resultExpireSec) {
    this.resultExpireSec = resultExpireSec;
  }

  /**
   * These pool attributes read the current executor; after reconfigure they no longer include the
   * old pool's tasks.
   */
  @ManagedAttribute
  public int getActiveCount() {
    return executor.getActiveCount();
  }

  @ManagedAttribute
  public int getCorePoolSize() {
    return executor.getCorePoolSize();
  }
  
  @ManagedAttribute
  public int getLargestPoolSize() {
    return executor.getLargestPoolSize();
  }
  
  @ManagedAttribute
  public int getMaximumPoolSize() {
    return executor.getMaximumPoolSize();
  }
  
  @ManagedAttribute
  public long getKeepAliveTimeSec() {
    return executor.getKeepAliveTime(TimeUnit.SECONDS);
  }
  
  @ManagedAttribute
  public int getPoolSize() {
    return executor.getPoolSize();
  }
  
  @ManagedAttribute(description="Total number of requests that have been processed.")
  public long getTaskCount() {
    return executor.getTaskCount();
  }
  
  @ManagedAttribute
  public long getQueueSize() {
    return executor.getQueue().size();
  }
  
  @ManagedAttribute
  public long getQueueRemainingCapacity() {
    return executor.getQueue().remainingCapacity();
  }
  
  @ManagedAttribute(description="Size of request ID to future task map.  Should be equals to activeCount + queueSize")
  public long getFuturesMapSize() {
    return futures.size();
  }

}
