package com.calrodor.analyzer.content;

import com.calrodor.analyzer.content.controller.ParameterXmlContentGenerator;

import java.io.OutputStream;
import java.net.URLDecoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.services.solution.SimpleContentGenerator;

/**
 * Writes the parameter XML of an Analyzer file. The file comes from the "path" provider if
 * present, otherwise from a repository lookup.
 */
public class ParameterContentGenerator extends SimpleContentGenerator {

  private static final long serialVersionUID = 1L;
  private Log logger = LogFactory.getLog( ParameterContentGenerator.class );

  @Override
  @SuppressWarnings( "unchecked" )
  public void createContent( OutputStream out ) throws Exception {
    RepositoryFile repositoryFile;
    IParameterProvider pathProvider = parameterProviders.get( "path" );
    if ( pathProvider != null ) {
      // the path provider carries the file itself
      repositoryFile = (RepositoryFile)pathProvider.getParameter( "file" );
    } else {
      // otherwise look the file up in the repository by its request path
      IParameterProvider requestParameters = ( parameterProviders.get( "request" ) );
      IUnifiedRepository repo = PentahoSystem.get( IUnifiedRepository.class, null );
      // The request path is URL-decoded as UTF-8. A missing parameter gives "", which is left
      // unchanged.
      String path = URLDecoder.decode( requestParameters.getStringParameter( "path", "" ), "UTF-8" );
      if ( path != null && path.length() > 0 && path.charAt( 0 ) != '/' ) {
        // A relative path is made absolute, for example "public/a" becomes "/public/a".
        path = "/" + path;
      }
      repositoryFile = repo.getFile( path );
    }
    ParameterXmlContentGenerator cg = new ParameterXmlContentGenerator( repositoryFile, null, null, out );
    cg.writeParameters();
  }

  @Override
  public String getMimeType() {
    return "text/xml";
  }

  @Override
  public Log getLogger() {
    return logger;
  }
}
