// Stand-in for the BI server's API: a repository file opened by path, read from the folder of the
// repository the host registered.
package org.pentaho.platform.repository.solution.filebased;

import org.apache.commons.vfs2.FileSystemException;
import java.io.InputStream;

import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.data.simple.SimpleRepositoryFileData;
import org.pentaho.platform.engine.core.system.PentahoSystem;

public class SolutionRepositoryVfsFileObject implements AutoCloseable {
  private final String path;

  public SolutionRepositoryVfsFileObject(String path) {
    this.path = path;
  }

  private RepositoryFile file() {
    IUnifiedRepository repository = PentahoSystem.get(IUnifiedRepository.class);
    return repository == null ? null : repository.getFile(path);
  }

  public boolean exists() {
    return file() != null;
  }

  /**
   * The file is looked up again on each call, with no check, so a missing file or repository ends
   * in a NullPointerException; close() does nothing.
   */
  public InputStream getInputStream() {
    return PentahoSystem.get(IUnifiedRepository.class).getDataForRead(file().getId(), SimpleRepositoryFileData.class)
        .getInputStream();
  }

  public void close() throws FileSystemException {
  }
}
