package com.calrodor.analyzer.content;

import java.io.OutputStream;

import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.web.http.api.resources.FileResourceContentGenerator;

/**
 * Writes the parameter UI page for a repository file. setOutputStream and setRepositoryFile must
 * be called before execute.
 */
public class ParameterUiContentGenerator extends FileResourceContentGenerator {
  private static final long serialVersionUID = 1L;
  private OutputStream outputStream;
  private RepositoryFile repositoryFile;

  @Override
  public String getMimeType( final String fileName ) {
    // Always "text/html", whatever the file name.
    return "text/html";
  }

  @Override
  public void execute() throws Exception {
    IParameterProvider requestParams = parameterProviders.get( "request" );
    com.calrodor.analyzer.content.controller.ParameterUiContentGenerator vcg =
        new com.calrodor.analyzer.content.controller.ParameterUiContentGenerator( requestParams, null, outputStream );
    vcg.writeParameterUi( repositoryFile );
  }

  @Override
  public void setOutputStream( OutputStream outputStream ) {
    this.outputStream = outputStream;
  }

  public OutputStream getOutputStream() {
    return outputStream;
  }

  public RepositoryFile getRepositoryFile() {
    return repositoryFile;
  }

  @Override
  public void setRepositoryFile( RepositoryFile repository ) {
    this.repositoryFile = repository;
  }
}
