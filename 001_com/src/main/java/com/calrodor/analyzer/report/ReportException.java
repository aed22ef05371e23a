/*
 * Unchecked report failure carrying a message and, optionally, a chained cause, so callers need
 * not declare it.
 */
package com.calrodor.analyzer.report;

import java.io.Serializable;

public class ReportException extends RuntimeException implements Serializable {
    private static final long serialVersionUID = 658254996998086954L;

    public ReportException(String message) {
        super(message);
    }

    public ReportException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
