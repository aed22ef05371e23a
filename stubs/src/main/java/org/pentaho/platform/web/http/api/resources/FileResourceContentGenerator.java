// Stand-in for the BI server's API: a content generator for one repository file, given by the
// "file" of the "path" provider or the "path" request parameter.
package org.pentaho.platform.web.http.api.resources;

import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.services.solution.SimpleContentGenerator;

public abstract class FileResourceContentGenerator extends SimpleContentGenerator {
  private RepositoryFile file;

  public abstract void execute() throws Exception;

  public abstract String getMimeType(String fileName);

  public abstract void setOutputStream(OutputStream outputStream);

  public abstract void setRepositoryFile(RepositoryFile repositoryFile);

  /**
   * The output stream is set before the file; when no file is found, setRepositoryFile is skipped
   * but execute() still runs.
   */
  public void createContent(OutputStream out) throws Exception {
    file = findFile();
    setOutputStream(out);
    if (file != null) {
      setRepositoryFile(file);
    }
    execute();
  }

  private RepositoryFile findFile() {
    // A RepositoryFile given as "file" by the "path" provider wins; otherwise the request's "path"
    // is looked up in the repository.
    IParameterProvider pathProvider = parameterProviders.get("path");
    Object given = pathProvider == null ? null : pathProvider.getParameter("file");
    if (given instanceof RepositoryFile) {
      return (RepositoryFile) given;
    }
    IParameterProvider request = parameterProviders.get("request");
    String path = request == null ? null : request.getStringParameter("path", null);
    IUnifiedRepository repository = PentahoSystem.get(IUnifiedRepository.class);
    return path == null || repository == null ? null : repository.getFile(path);
  }

  public String getMimeType() {
    if (file == null) {
      file = findFile();
    }
    return getMimeType(file == null ? null : file.getName());
  }

  public Log getLogger() {
    return LogFactory.getLog(getClass());
  }
}
