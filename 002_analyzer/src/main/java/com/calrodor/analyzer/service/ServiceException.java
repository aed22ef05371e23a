package com.calrodor.analyzer.service;

/**
 * A runtime exception thrown from the service.
 *
 */
public class ServiceException extends RuntimeException {
	
    /**
     * Extends RuntimeException directly, so catching AbstractServiceException does not catch it.
     */
    public ServiceException(String message) {
        super(message);
    }
}
