/*
 * Unchecked service exception that carries only a message, never a cause.
 */
package com.calrodor.analyzer.service;

public class ValidationException extends AbstractServiceException {
    public ValidationException(String message) {
        super(message);
    }
}
