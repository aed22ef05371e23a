/*
 * Callable that fetches the members of one field for a request on a pool thread, after first
 * binding the request's session to the shared app context.
 */
package com.calrodor.analyzer.report;

import java.util.concurrent.Callable;

class MembersTask implements Callable<ReportResult> {
  
  final ReportRequest request;
  final ReportRequestService service;
  final String memberFilter;
  final boolean includeCalculated;
  final int maxMembers;
  
  MembersTask(ReportRequestService s, ReportRequest r, String f, boolean i, int m) {
    service = s;
    request = r;
    memberFilter = f;
    includeCalculated = i;
    maxMembers = m;
  }
  
  public ReportResult call() {
    service.appContext.setSession(request.getSession());
    try {
      return service.reportManager.getMembers(request, memberFilter, includeCalculated, false, maxMembers);
    } finally {
      // Thread.interrupted also clears the flag, so the pooled thread is not left interrupted for
      // its next task.
      if (Thread.interrupted()) {
        ReportRequestService.log.info("Cancel Complete: " + request.toString());
      }
    }
  }
}
