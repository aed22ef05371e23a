// Stand-in for the BI server's API: a file of the server's solution tree.
package org.pentaho.platform.api.engine;

public interface ISolutionFile {
  String getFileName();
}
