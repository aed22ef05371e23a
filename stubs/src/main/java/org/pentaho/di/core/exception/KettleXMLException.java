// Stand-in for the data-integration library: an XML reading error.
package org.pentaho.di.core.exception;

public class KettleXMLException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public KettleXMLException(Throwable cause) {
    super(cause);
  }
}
