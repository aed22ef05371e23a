// Stand-in for the BI server's API: the server's logger levels.
package org.pentaho.platform.api.engine;

public interface ILogger {
  int DEBUG = 2;
  int INFO = 3;
  int WARN = 4;
  int ERROR = 5;
}
