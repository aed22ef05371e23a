/*
 * Callable that runs one report request on a pool thread after binding the request's session to
 * the app context. If the thread was interrupted, it logs a completed cancellation and clears the
 * flag.
 */
package com.calrodor.analyzer.report;

import java.util.concurrent.Callable;

class ReportRunTask implements Callable<ReportResult> {
  
  final ReportRequest request;
  final ReportRequestService service;
  
  ReportRunTask(ReportRequestService s, ReportRequest r) {
    service = s;
    request = r;
  }
  
  public ReportResult call() {
    service.appContext.setSession(request.getSession());
    try {
      return service.reportManager.runReport(request);
    } finally {
      if (Thread.interrupted()) {
        ReportRequestService.log.info("Cancel Complete: " + request.toString());
      }
    }
  }
}
