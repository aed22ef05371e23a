// Stand-in for the BI server's API: an action the scheduler runs: setters first, then execute.
package org.pentaho.platform.api.action;

public interface IAction {
  void execute() throws Exception;
}
