// Stand-in for the BI server's API: the server's folders and address.
package org.pentaho.platform.api.engine;

import java.io.File;
import java.io.IOException;

public interface IApplicationContext {
  String getSolutionPath(String path);
  String getSolutionRootPath();
  String getFullyQualifiedServerURL();
  File createTempFile(IPentahoSession session, String prefix, String extension, File parentDir, boolean trackFile)
      throws IOException;
}
