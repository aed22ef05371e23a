package com.calrodor.analyzer.report;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Future task for a report request that can cancel the request.
 */
public class ReportRequestTask extends FutureTask<ReportGrid> implements Serializable {
	private static final long serialVersionUID = 5234643692189952723L;
	static Log log = LogFactory.getLog(ReportRequestTask.class);
	ReportRequest request;
	long completionTime;
	
	public ReportRequestTask(Callable<ReportGrid> callable, ReportRequest request) {
		super(callable);
		this.request = request;
	}
	
	/**
	 * Cancels the request and the future.
	 * 
	 * @return True if the task was cancelled by this call.
	 */
	
	public boolean cancelRequest() {
		log.debug("Cancelling: " + request.toString());
		request.cancel();
		// The request is cancelled before the future and may interrupt a running thread. If
		// request.cancel() throws, the future is left uncancelled.
		return super.cancel(true);
	}

	public ReportRequest getRequest() {
		return request;
	}
	
	/**
	 * Runs on normal completion, failure or cancellation. completionTime stays 0 until then.
	 */
	protected void done() {
		this.completionTime = System.currentTimeMillis();
		super.done();
	}
	
	public long getCompletionTime() {
		return completionTime;
	}
}
