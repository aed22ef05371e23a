/*
 * Future for one report request that also cancels the request itself and records when the task
 * finished; the service uses that time to expire unfetched results.
 */
package com.calrodor.analyzer.report;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportRequestFuture extends FutureTask<ReportResult> {
  static Log log = LogFactory.getLog(ReportRequestFuture.class);
  ReportRequest request;
  long completionTime;

  public ReportRequestFuture(Callable<ReportResult> callable, ReportRequest request) {
    super(callable);
    this.request = request;
  }

  /**
   * Marks the request cancelled before interrupting a running task. Returns false if the task had
   * already completed.
   */
  public boolean cancel() {
    log.debug("Cancelling: " + request.toString());
    request.cancel();
    return super.cancel(true);
  }

  public ReportRequest getRequest() {
    return request;
  }

  @Override
  protected void done() {
    // Runs on success, failure or cancellation; completionTime stays 0 until then.
    completionTime = System.currentTimeMillis();
    super.done();
  }
  
  public long getCompletionTime() {
    return completionTime;
  }
}
