/*
 * Renders the parameter UI page. The HTML template is loaded through the plugin resource loader,
 * and the localized JSON message bundle is substituted for its placeholder. The remaining template
 * text is then translated and the result is written to the output stream.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.content.AnalyzerContentGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPluginResourceLoader;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;

public class ParameterUiContentGenerator extends AnalyzerContentController {

  
  public ParameterUiContentGenerator(IParameterProvider parameterProvider, IContentItem contentItem, OutputStream outputStream) {
    super(null, parameterProvider, contentItem, outputStream);
  }

  public void writeParameterUi( RepositoryFile file)
    throws IOException
  {
    IPluginResourceLoader resLoader = analyzerSettings.getResLoader();

    String html = null;
    try {
      html = resLoader.getResourceAsString(
          AnalyzerContentGenerator.class,
          "views/parameterUi.html");
    }
    catch(UnsupportedEncodingException e)
    {
     throw new RuntimeException(e.toString(), e);
    }

    // The bundle is inserted before translateTemplate runs, so the translation pass also goes over
    // the inserted JSON text.
    html = html.replace("@{viewerBean.JSONResources}", localizedMessages.getJSONBundle());
    html = localizedMessages.translateTemplate(html);

    writeString(outputStream, html);
  }
}
