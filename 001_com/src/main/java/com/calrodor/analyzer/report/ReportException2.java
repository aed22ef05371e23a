/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.calrodor.analyzer.report;

import java.io.Serializable;

public class ReportException2  extends RuntimeException implements Serializable {
	private static final long serialVersionUID = 5987906214778352765L;
	public ReportException2(String message) {
		super(message);
	}
}
