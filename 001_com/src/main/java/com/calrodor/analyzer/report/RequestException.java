/*
 * Unchecked exception with no cause, whose message is the request's toString, its request id.
 */
package com.calrodor.analyzer.report;

import java.io.Serializable;

public class RequestException extends RuntimeException
	implements Serializable {

	private static final long serialVersionUID = -8732992292601502227L;

	public RequestException(ReportRequest request) {
		super(request.toString());
	}
	
}
