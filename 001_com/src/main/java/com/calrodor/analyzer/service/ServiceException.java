/*
 * Serializable service exception that only passes a message, and optionally a cause, to
 * AbstractServiceException.
 */
package com.calrodor.analyzer.service;

import java.io.Serializable;

public class ServiceException extends AbstractServiceException implements Serializable {
  private static final long serialVersionUID = -3018087190795881354L;

  public ServiceException(String message) {
    super(message);
  }

  public ServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
