package com.calrodor.analyzer.report;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.ReportService;

/**
 * Runs report, member and MDX requests. Async requests are registered in futuresMap under their
 * request id and run on a bounded pool. A result stays in the map until it is fetched with remove,
 * fails, or is expired by cleanup.
 */
public class ReportRequestService implements Serializable {

	private static final long serialVersionUID = 1795687283078096566L;

	/*****************************************************************
	 * ATTRIBUTES
	 */
	ReportService reportManager;
	AppContext cvAppContext;
	
	static Log log = LogFactory.getLog(ReportRequestService.class);
	
	// The last time we ran the cleanup job.
	private long lastCleanupTime = 0;
	
	// Map between the request id/task
	private Map<String, ReportRequestTask> futuresMap;
	
	// Thread pool used to queue report requests and execute them asynchronously
	private ThreadPoolExecutor executor;
	
	private int resultCleanupSec;
	private int resultExpireSec;
	
	/*****************************************************************
	 * CONSTRUCTOR
	 */
	public ReportRequestService(
			int queueCapacity, int corePoolSize, int maxPoolSize, int keepAliveSec, 
			int resultExpireSec, int resultCleanupSec
		) {
		//set report result settings
		this.resultExpireSec = resultExpireSec;
		this.resultCleanupSec = resultCleanupSec;
		
		// create the ID to future map
		futuresMap = new ConcurrentHashMap<String, ReportRequestTask>();

		//create ThreadPoolExecutor and BlockingQueue
		reconfigure(queueCapacity, corePoolSize, maxPoolSize, keepAliveSec);
	}
	
	/**
	 * Builds a new queue and pool and swaps them in. Tasks already submitted stay with the
	 * previous executor. queueCapacity must be at least 1, and maxPoolSize must be at least 1 and
	 * not below corePoolSize, or the constructors throw IllegalArgumentException.
	 */
	public void reconfigure(
			int queueCapacity, int corePoolSize, int maxPoolSize, int keepAliveSec
			) {
		//create blocking queue with fixed size
		ArrayBlockingQueue<Runnable> queue = 
	            new ArrayBlockingQueue<Runnable>(queueCapacity);
		
		//define the thread factory used by pool
		ThreadFactory threadFactory = new ThreadFactory() {
		      private AtomicInteger counter = new AtomicInteger();
		      public Thread newThread(Runnable r) {
		        Thread t = new Thread(r);
		        // Daemon threads, so pending reports never keep the JVM alive on exit.
		        t.setDaemon(true);
		        t.setName("Analyzer ReportRequestService-" + counter.incrementAndGet());
		        return t;
		      }
		};
		// With a bounded queue, threads beyond corePoolSize are added only once the queue is full.
		// When the queue is full and maxPoolSize threads are busy, execute throws
		// RejectedExecutionException.
		ThreadPoolExecutor previous = executor;
		executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSec, TimeUnit.SECONDS, queue, threadFactory); 
		if (previous != null)
			previous.shutdown();
	}

	public void setReportManager(ReportService reportManager) {
		this.reportManager = reportManager;
	}
	
    /**
	 * Cancels the report task registered under the given request key.
     */
    public ReportRequest cancel(String requestKey) {
    	ReportRequestTask task = futuresMap.get(requestKey);
    	if (task == null) {
			String message = "Unable to find report with request key: " + requestKey;
			log.debug(message);
			throw new IllegalStateException(message);
    	}
    	// Removed before cancelling, so a later get or cancel with this key throws
    	// IllegalStateException.
    	futuresMap.remove(requestKey);
    	task.cancelRequest();
    	return task.getRequest();
	}//END cancel()
	
	/**
	 * Waits for the result of the given request without a timeout.
	 */
	public ReportGrid get(String requestKey) {
		// -1 means wait without limit.
		return get(requestKey, -1);
	}

	public ReportGrid get(String requestKey, int timeoutSec) {
		return get(requestKey, timeoutSec, true);
	}
	
	
	/**
	 * remove=false keeps a finished result in the map so it can be fetched again until cleanup
	 * expires it. Every failure path removes the entry.
	 */
	public ReportGrid get(String requestKey, int timeoutSec, boolean remove) {
		
	    //try to find the request task by request id
		ReportRequestTask task = futuresMap.get(requestKey);
		if (task == null) {
			String message = "Unable to find report with request key: " + requestKey;
			log.debug(message);
			throw new IllegalStateException(message);
		}
		ReportRequest request = task.getRequest();
		ReportGrid grid = null;
		try {
			
			if (timeoutSec == -1) 
				grid = task.get();
			else 
				grid = task.get(timeoutSec, TimeUnit.SECONDS);
			
		} catch (TimeoutException e) {
			
			//The get method has timed out - but the task is still running so return 
			//a null to indicate there is no result yet.
			log.debug("TimeoutException: " + request.toString());
			// The entry stays registered, so the caller can poll again with the same key.
			return null;
			
		} catch (InterruptedException e) {
			
			//remove task and log
			futuresMap.remove(requestKey);
			log.debug("InterruptedException: " + request.toString());
			//throw an exception
			throw new RequestException(task.getRequest());
			
		} catch (CancellationException e) {
			
			//remove task and log
			futuresMap.remove(requestKey);
			log.debug("CancellationException: " + request.toString());
			//throw an exception
			throw new RequestException(task.getRequest());

		} catch (ExecutionException e) {
			
			//log and remove task
			futuresMap.remove(requestKey);
			//if task is canceled
			if (task.isCancelled()) {
				// Reported the same way as the CancellationException branch.
				log.debug("ExecutionException: " + request.toString());
				throw new RequestException(task.getRequest());
			}
			//else unexpected
			log.debug("ExecutionException: " + request.toString(), e);
			//rethrow known causes as they are
			if (e.getCause() instanceof RequestWrapperException)
				throw (RequestWrapperException) e.getCause();
			// The first matching type wins. Causes of any other type are wrapped whole in a
			// RuntimeException below.
			if (e.getCause() instanceof ReportSettingsException)
				throw (ReportSettingsException) e.getCause();
			if (e.getCause() instanceof RequestException)
				throw (RequestException) e.getCause();
			if (e.getCause() instanceof ReportException)
				throw (ReportException) e.getCause();
			//else wrap in a RuntimeException
			throw new RuntimeException(e);
		}
		
		// Checked only when assertions are enabled.
		assert(grid != null);
		
		//Remove this result from the map and return the result
		if (remove) 
			futuresMap.remove(requestKey);
		
		return grid;
		
	}//END get(String requestKey, int timeoutSec, boolean remove)

	/**
	 * Runs on the caller's thread, bypassing the pool and futuresMap.
	 */
	public ReportGrid runReportSync(AnalysisContext reportContent, ReportDefinition reportDefinition) {
		ReportRequest request = reportManager.createReportRequest(reportContent, reportDefinition);
		ReportGrid result = reportManager.runReport(request);
		return result;
	}
	
	public String getReportMDX(AnalysisContext reportContent, ReportDefinition reportDefinition) {
		ReportRequest request = reportManager.createReportRequest(reportContent, reportDefinition);
		String mdx = reportManager.getReportMDX(request);
		return mdx;
	}
	
	public String validateCalculatedMeasure(AnalysisContext reportContent, ReportDefinition reportDefinition, String formula) {
		return reportManager.validateCalculatedMeasure(reportContent, reportDefinition, formula);
	}//END validateCalculatedMeasure()
	
	/**
	 * Runs the report asynchronously and returns the request id.
	 */
	public String runReport(AnalysisContext reportContent, ReportDefinition reportDefintion) {
		
		//create report request
		final ReportRequest request = reportManager.createReportRequest(reportContent, reportDefintion);
		
		//create callable for the running the report
		Callable<ReportGrid> callable = new Callable<ReportGrid>(){

			@Override
			public ReportGrid call() throws Exception {
				try {
					return reportManager.runReport(request);
				} finally {
	                // Thread.interrupted() both tests and clears the flag. A set flag means the
	                // request was interrupted, which is logged as a finished cancel.
	                if (Thread.interrupted())
	                { 
	                	log.info("Cancel Complete: " + request.toString());
	                	
	                }
				}
			}
		};

		//execute callable and return the request id
		return createAndExecuteFuture(callable, request);
		
	}//END runReport()

	private String createAndExecuteFuture(Callable<ReportGrid> callable, final ReportRequest request) {
		//create the task
		ReportRequestTask task = new ReportRequestTask(callable, request);
		
		//add the task to the request id/task map. --> important: BEFORE calling execute()
		String requestId = request.getRequestId();
		// A duplicate request id replaces the earlier task, which then can no longer be fetched or
		// cancelled by key.
		futuresMap.put(requestId, task);
		
		//periodically clean up the request id map
		cleanupFutureMap();
		
		//execute the task
		try {
			executor.execute(task);
		} catch (RejectedExecutionException e) {
			futuresMap.remove(requestId);
			throw e;
		}
		
		//return the request id
		return requestId;
	}
	
	public String getMembers(AnalysisContext reportContent, ReportDefinition reportDefinition, final String levelName, final boolean logging) {
		
		//create report request
		final ReportRequest request = this.reportManager.createReportRequest(reportContent, reportDefinition);
		// Read once on the caller's thread; the filter flag below is read only when the task runs.
		final int maxCount = cvAppContext.getIntProperty("filter.members.max.count", 200);

		Callable<ReportGrid> callable = new Callable<ReportGrid>() {

			@Override
			public ReportGrid call() throws Exception {
				try {
					boolean filtersInMdx = cvAppContext.getBooleanProperty("filter.dialog.apply.report.context", false);
					if (logging)
						ReportQueryLog.setLogging(request.isAdministrator());
					return reportManager.getMembersByLevel(request, levelName, filtersInMdx, maxCount);
				} finally {
	                if (Thread.interrupted()) { 
	                	log.info("Cancel Complete: " + request.toString());
					}
				}
			}
		};
		//execute callable and return the request id
		return createAndExecuteFuture(callable, request);
	}//END getMembers()
	
	/**
	 * Removes expired finished tasks from the future map, at most once per cleanup interval.
	 */
	private void cleanupFutureMap() {
		
		// Cleanup the future map on the specified interval
		long time = System.currentTimeMillis();
		// lastCleanupTime starts at 0, so the first submission always scans. Scans happen only on
		// new submissions, e.g. resultCleanupSec 60 allows at most one per 60,000 ms.
		if ( time - lastCleanupTime > this.resultCleanupSec*1000 ) {
			//iterate over hash map
			Iterator<Map.Entry<String, ReportRequestTask>> iter = futuresMap.entrySet().iterator();
			// The ConcurrentHashMap iterator is weakly consistent, so concurrent puts and removes
			// do not throw here.
			while (iter.hasNext()) {
				Map.Entry<String, ReportRequestTask> entry = iter.next();
				// Only finished tasks are considered; queued or running ones stay regardless of
				// age. A finished task is dropped once it completed more than resultExpireSec ago,
				// e.g. 300 gives 300,000 ms.
				ReportRequestTask task = entry.getValue();
				//if task is finished
				if (task.isDone() && task.getCompletionTime() > 0) {
					//check life time 
					if ( time - task.getCompletionTime() > this.resultExpireSec*1000 ) {
						//remove from map
						log.debug("Remove expired result:" + task.getRequest().toString());
						iter.remove();
					}
					// Called for every finished task on each scan, expired or not.
					task.getRequest().getContent().cleanup();
				}
			}//END while()
			//set last cleanup time
			lastCleanupTime = time;
		}//END if()
	}//END cleanupFutureMap()
	
	/**
	 * Cancel report requests in the queue and map by reportContentId
	 * @param reportContent
	 */
	public void cancel(AnalysisContext reportContent) {
		//iterato over request map 
		for(Map.Entry<String, ReportRequestTask> entry: futuresMap.entrySet()) {

			//get task
			ReportRequestTask task = entry.getValue();
			// Requests without content are skipped. Matching tasks stay in the map, and a later
			// get takes the cancellation path and removes them.
			AnalysisContext content = task.getRequest().getContent();
			
			//if request can be mapped to content
			if (content != null && reportContent.getId().equals(content.getId())) { task.cancelRequest(); }			
		}//END for
	}//END cancel()
	
	/**
	 * Shutdown the executer.
	 * @param timeout
	 */
	public void shutdown(int timeout) {
		// Cancels every registered task, then stops accepting new work without waiting for running
		// tasks. Map entries are left in place.
		for(Map.Entry<String, ReportRequestTask> entry: futuresMap.entrySet()) {
			entry.getValue().cancelRequest();
		}
		executor.shutdown();
	}
	
	public void setCVAppContext(AppContext cvAppContext) {
		this.cvAppContext = cvAppContext;
	}
	
	/*******************************************************
	 * JMX
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Local copy, so all figures come from one executor even if reconfigure swaps it
		// meanwhile.
		ThreadPoolExecutor tpe = executor;
		builder.append(ReportRequestService.class.getName()).append(" | ");
		builder.append("total task:").append(tpe.getTaskCount()).append(" | ");
		builder.append("active task:").append(tpe.getActiveCount()).append(" | ");
		builder.append("completed task:").append(tpe.getCompletedTaskCount());
		return builder.toString();
	}
	
	/********************************
	 * Report Result Cleanup
	 */

	/**
	 * @return the resultCleanupSec
	 */
	public int getResultCleanupSec() {
		return resultCleanupSec;
	}

	/**
	 * @param resultCleanupSec the resultCleanupSec to set
	 */
	public void setResultCleanupSec(int resultCleanupSec) {
		this.resultCleanupSec = resultCleanupSec;
	}

	/**
	 * @return the resultExpireSec
	 */
	public int getResultExpireSec() {
		return resultExpireSec;
	}

	/**
	 * @param resultExpireSec the resultExpireSec to set
	 */
	public void setResultExpireSec(int resultExpireSec) {
		this.resultExpireSec = resultExpireSec;
	}
	

	/***
	 * JMX 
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
	
	/**
	 * Finished results not yet fetched or expired are counted here too.
	 */
	@ManagedAttribute (description="Size of request ID to future task map.  Should be equals to activeCount + queueSize")  
	public long getFuturesMapSize() {
		return this.futuresMap.size();
	}
	
}
