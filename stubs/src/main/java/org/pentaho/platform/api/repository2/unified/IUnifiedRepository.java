// Stand-in for the BI server's API: the repository of saved files.
package org.pentaho.platform.api.repository2.unified;

import java.io.Serializable;

import org.pentaho.platform.api.repository2.unified.data.simple.SimpleRepositoryFileData;

public interface IUnifiedRepository {
  RepositoryFile getFile(String path);
  RepositoryFile createFile(Serializable parentFolderId, RepositoryFile file, SimpleRepositoryFileData data,
      String versionMessage);
  RepositoryFile updateFile(RepositoryFile file, SimpleRepositoryFileData data, String versionMessage);
  <T> T getDataForRead(Serializable fileId, Class<T> dataClass);
}
