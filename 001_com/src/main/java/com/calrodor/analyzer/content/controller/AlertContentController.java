package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.content.AnalyzerContentGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringEscapeUtils;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository.IContentItem;

/**
 * Controller for the alert page. It loads a page template and injects one call to the page's
 * showError or showInformation function.
 */
public class AlertContentController extends AnalyzerContentController {

  /**
   * Controller that writes the alert page.
   *
   * @param params IParameterProvider
   * @param content IContentItem
   * @param out OutputStream
   */
  public AlertContentController(IParameterProvider params,
                                IContentItem content,
                                OutputStream out) {
    // The alert page is not tied to a report, so no repository file is passed.
    super(null, params, content, out);
  }

  /**
   * Writes the alert page, initialized to show an error with the given title and message.
   *
   * @param title String
   * @param message String
   * @param isInternetExplorer Boolean
   * @throws IOException if writing the page fails
   */
  public void showError(String title, String message, boolean isInternetExplorer) throws IOException {
    String contents = loadAlertTemplate();
    StringBuilder initParams = new StringBuilder();
    initParams.append("showError(");
    // Title and message are JavaScript-escaped so a quote or line break in them stays inside the
    // single-quoted string literal.
    initParams.append("'").append(StringEscapeUtils.escapeJavaScript(title)).append("',");
    initParams.append("'").append(StringEscapeUtils.escapeJavaScript(message)).append("',");
    initParams.append(isInternetExplorer ?"true" :"false").append(");");
    // Every occurrence of the placeholder is replaced. If the template lacks it, the page is
    // written without any init call.
    contents = contents.replace("// ${init}", initParams.toString());

    writeString(outputStream, contents);
  }

  /**
   * Writes the alert page, initialized to show an information with the given title and message.
   *
   * @param title String
   * @param message String
   * @throws IOException if writing the page fails
   */
  public void showInformation(String title, String message) throws IOException {
    String contents = loadAlertTemplate();
    StringBuilder initParams = new StringBuilder();
    initParams.append("showInformation(");
    initParams.append("'").append(StringEscapeUtils.escapeJavaScript(title)).append("',");
    initParams.append("'").append(StringEscapeUtils.escapeJavaScript(message)).append("');");
    contents = contents.replace("// ${init}", initParams.toString());

    writeString(outputStream, contents);
  }

  private String loadAlertTemplate() throws UnsupportedEncodingException {
    String contents = analyzerSettings.getResLoader()
        .getResourceAsString(AnalyzerContentGenerator.class, "views/alert.html");

    // Only the exact request value "true" swaps the minified scripts for their uncompressed
    // versions.
    if (parameterProvider.getStringParameter(DEBUG_PARAMETER, "false").equals("true")) {
      contents = contents.replace("dojo-all.js", "dojo-all.js.uncompressed.js")
        .replace("scripts/cv/common.js", "scripts/cv/common.js.uncompressed.js");
    }

    // Translation runs after the script substitution, on the final template text.
    return localizedMessages.translateTemplate(contents);
  }
}
