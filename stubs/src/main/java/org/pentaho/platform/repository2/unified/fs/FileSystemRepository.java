// Stand-in for the BI server's API: the unified repository kept in a folder on disk. A file's id
// is its repository path ("/public/x.xanalyzer" is <root>/public/x.xanalyzer).
package org.pentaho.platform.repository2.unified.fs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.UnifiedRepositoryException;
import org.pentaho.platform.api.repository2.unified.data.simple.SimpleRepositoryFileData;
import org.pentaho.platform.plugin.services.importer.IPlatformImporter;
import org.pentaho.platform.plugin.services.importer.RepositoryFileImportBundle;

public class FileSystemRepository implements IUnifiedRepository, IPlatformImporter {
  private final File root;

  public FileSystemRepository(File root) {
    this.root = root;
    new File(root, "public").mkdirs();
  }

  private File toFile(String path) {
    return new File(root, path);
  }

  public RepositoryFile getFile(String path) {
    File file = toFile(path);
    if (!file.exists()) {
      return null;
    }
    String normalized = path.startsWith("/") ? path : "/" + path;
    return new RepositoryFile.Builder(file.getName()).id(normalized).path(normalized).folder(file.isDirectory())
        .title("default", file.getName()).build();
  }

  public RepositoryFile createFile(Serializable parentFolderId, RepositoryFile file, SimpleRepositoryFileData data,
      String versionMessage) {
    // The versionMessage is ignored, and the new file's id is simply its path under the parent's
    // id.
    String path = (parentFolderId.toString().endsWith("/") ? parentFolderId : parentFolderId + "/") + file.getName();
    write(path, data);
    return new RepositoryFile.Builder(file).id(path).path(path).build();
  }

  public RepositoryFile updateFile(RepositoryFile file, SimpleRepositoryFileData data, String versionMessage) {
    write(file.getPath(), data);
    return file;
  }

  public void importFile(RepositoryFileImportBundle bundle) {
    // The bundle's mime, overwrite flag and params are not used: the target is always replaced,
    // and it is given "text/xml".
    write(bundle.getPath() + "/" + bundle.getName(), new SimpleRepositoryFileData(bundle.getInputStream(),
        bundle.getCharSet(), "text/xml"));
  }

  private void write(String path, SimpleRepositoryFileData data) {
    File target = toFile(path);
    target.getParentFile().mkdirs();
    try (InputStream in = data.getInputStream()) {
      Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new UnifiedRepositoryException(path, e);
    }
  }

  public <T> T getDataForRead(Serializable fileId, Class<T> dataClass) {
    try {
      byte[] bytes = Files.readAllBytes(toFile(fileId.toString()).toPath());
      // Whatever the file holds, the data always reports "UTF-8" and "application/xml".
      return dataClass.cast(new SimpleRepositoryFileData(new ByteArrayInputStream(bytes), "UTF-8", "application/xml"));
    } catch (IOException e) {
      throw new UnifiedRepositoryException(fileId.toString(), e);
    }
  }
}
