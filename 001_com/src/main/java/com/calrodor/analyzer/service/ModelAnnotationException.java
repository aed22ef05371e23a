/*
 * Unchecked exception that can carry the ModelAnnotation involved in a failure.
 */
package com.calrodor.analyzer.service;

import org.pentaho.agilebi.modeler.models.annotations.ModelAnnotation;

public class ModelAnnotationException extends RuntimeException {
  /**
   * No constructor sets this, so it stays null until setAnnotation is called.
   */
  private ModelAnnotation annotation;

  public ModelAnnotationException(String message, Throwable cause) {
    super(message, cause);
  }

  public ModelAnnotationException(String message) {
    super(message);
  }

  public ModelAnnotationException(Throwable cause) {
    super(cause);
  }

  public ModelAnnotation getAnnotation() {
    return annotation;
  }

  public void setAnnotation(ModelAnnotation annotation) {
    this.annotation = annotation;
  }



}
