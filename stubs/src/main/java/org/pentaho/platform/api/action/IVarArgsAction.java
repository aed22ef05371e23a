// Stand-in for the BI server's API: an action the scheduler runs.
package org.pentaho.platform.api.action;

public interface IVarArgsAction extends IAction {
  void setVarArgs(java.util.Map<String, Object> args);
}
