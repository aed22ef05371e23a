package com.calrodor.analyzer.content;

import com.calrodor.analyzer.content.controller.ContentFileHandler;

import org.pentaho.platform.api.engine.IParameterProvider;

/**
 * Editor variant: the controller is a controller.EditorContentGenerator over the request parameters and this
 * generator's output stream.
 */
public class EditorContentGenerator extends AnalyzerContentGenerator2 {

  private static final long serialVersionUID = -6684473504914691335L;

  @Override
  protected ContentFileHandler createController() {
    IParameterProvider requestParams = parameterProviders.get( "request" );
    return new com.calrodor.analyzer.content.controller.EditorContentGenerator( requestParams, null,
        getOutputStream() );
  }
}
