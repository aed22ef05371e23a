/*
 * Unchecked exception for a cancelled request, carrying the request's string form as its message.
 */
package com.calrodor.analyzer.report;

public class ReportCancelledException extends RuntimeException {
  public ReportCancelledException( ReportRequest request ) {
    super(request.toString());
  }  
}
