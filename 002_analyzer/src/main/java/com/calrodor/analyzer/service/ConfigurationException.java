package com.calrodor.analyzer.service;

/**
 * Exception signaling an invalid configuration of the service.
 *
 */
public class ConfigurationException extends AbstractServiceException {
    /**
     * Unchecked. A catch of AbstractServiceException also catches this.
     */
    public ConfigurationException(String message) {
        super(message);
    }
}
