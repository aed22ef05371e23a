package com.calrodor.analyzer.content;

import java.io.OutputStream;

import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.web.http.api.resources.FileResourceContentGenerator;

/**
 * Writes the MDX of a repository report as text. setOutputStream and setRepositoryFile must be
 * called before execute.
 */
public class MDXContentGenerator extends FileResourceContentGenerator {
  private static final long serialVersionUID = 1L;
  private OutputStream outputStream;
  private RepositoryFile repositoryFile;

  @Override
  public String getMimeType( final String fileName ) {
    // Always "text/txt", whatever the file name.
    return "text/txt";
  }

  @Override
  public void execute() throws Exception {
    IParameterProvider requestParams = parameterProviders.get( "request" );
    com.calrodor.analyzer.content.controller.ViewerContentGenerator vcg =
        new com.calrodor.analyzer.content.controller.ViewerContentGenerator( requestParams, null, outputStream );
    vcg.writeReportMdx( repositoryFile );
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
