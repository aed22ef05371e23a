package com.calrodor.analyzer.content;

import com.calrodor.analyzer.content.controller.ContentFileHandler;

import org.pentaho.platform.api.engine.IParameterProvider;

/**
 * Viewer variant: the controller is a controller.ViewerContentGenerator over the request parameters and this
 * generator's output stream.
 */
public class ViewerContentGenerator extends AnalyzerContentGenerator2 {

  private static final long serialVersionUID = -8478744575722932170L;

  @Override
  protected ContentFileHandler createController() {
    IParameterProvider requestParams = parameterProviders.get( "request" );
    return new com.calrodor.analyzer.content.controller.ViewerContentGenerator( requestParams, null, getOutputStream() );
  }

}
