/*
 * Unchecked exception wrapping a cause, with the request's "Request ID: " text as its message.
 */
package com.calrodor.analyzer.report;

import java.io.Serializable;

public class RequestWrapperException extends RuntimeException
	implements Serializable {

	private static final long serialVersionUID = 6923647144888034999L;

	public RequestWrapperException(ReportRequest request, Throwable cause) {
		super(request.toString(), cause);
	}
}
