// Stand-in for the BI server's API: an error the host raises.
package org.pentaho.platform.api.engine;

public class PluginLifecycleException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public PluginLifecycleException(String message) {
    super(message);
  }
}
