// Stand-in for the BI server's API: an action the scheduler runs.
package org.pentaho.platform.api.action;

public interface IStreamProcessingAction extends IAction {
  void setInputStream(java.io.InputStream inputStream);
}
