package com.calrodor.analyzer.service;

/**
 * The base of the runtime exceptions thrown from the service.
 *
 */
public abstract class AbstractServiceException extends RuntimeException {
    /**
     * Common unchecked base: one catch handles ConfigurationException and ValidationException
     * alike.
     */
    public AbstractServiceException(String message) {
        super(message);
    }

    public AbstractServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
