/*
 * Unchecked exception that carries only a message for report errors.
 */
package com.calrodor.analyzer.report;

public class ReportException extends RuntimeException {

  private static final long serialVersionUID = 5987906214778352765L;

  public ReportException(String message) {
    super(message);
  }

}
