// Stand-in for the BI server's API: the base of a plug-in's file-info provider.
package org.pentaho.platform.api.engine;

import java.io.InputStream;

public abstract class SolutionFileMetaAdapter {
  public abstract IFileInfo getFileInfo(ISolutionFile solutionFile, InputStream in);
}
