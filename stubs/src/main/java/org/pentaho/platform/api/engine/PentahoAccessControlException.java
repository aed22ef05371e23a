// Stand-in for the BI server's API: an error the host raises.
package org.pentaho.platform.api.engine;

public class PentahoAccessControlException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public PentahoAccessControlException(String message) {
    super(message);
  }
}
