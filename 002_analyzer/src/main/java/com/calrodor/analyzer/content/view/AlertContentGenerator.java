/*
 * Renders the alert HTML page with a call to showError or showInformation injected into it. Both
 * public methods load the page through loadTemplate, which swaps in uncompressed scripts when
 * debug=true and then translates the template. They then replace the "// ${init}" marker with the
 * script call and write the page to the output.
 */
package com.calrodor.analyzer.content.view;

import com.calrodor.analyzer.content.AnalyzerContentGenerator;

import java.io.OutputStream;

import org.json.JSONObject;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPluginResourceLoader;
import org.pentaho.platform.api.repository.IContentItem;

public class AlertContentGenerator extends BaseContentGenerator2 {

  public AlertContentGenerator(IParameterProvider parameterProviderObject, IContentItem contentItemObject, OutputStream outObject) {
    super(parameterProviderObject, contentItemObject, outObject);
  }

  private String loadTemplate() {

    IPluginResourceLoader loader = appContext.getResLoader();
    String mainHTML = loader.getResourceAsString(AnalyzerContentGenerator.class, "views/alert.html");
    // Only the exact value "true" turns debug on; a missing parameter defaults to "false".
    Boolean debug = params.getStringParameter("debug", "false").equals("true");
    if (debug) {
      mainHTML = mainHTML.replace("scripts/dojo/dojo.js", "scripts/dojo/dojo.js.uncompressed.js");
      mainHTML = mainHTML.replace("scripts/cv/common.js", "scripts/cv/common.js.uncompressed.js");
    }

    return localizationService.translateTemplate(mainHTML);

  }

  public void showError(String title, String initText, boolean showException) {

    String html = loadTemplate();

    StringBuffer showErrorScript = new StringBuffer();
    showErrorScript.append("showError(");
    showErrorScript.append(toJsString(title) + ",");
    showErrorScript.append(toJsString(initText) + ",");
    showErrorScript.append(showException ? "true" : "false");
    showErrorScript.append(");");

    // Every occurrence of the marker is replaced; a template without the marker is written
    // unchanged, so no call runs.
    String commandsHTML = html.replace("// ${init}", showErrorScript.toString());
    writeString(out, commandsHTML);

  }

  public void showInformation(String title, String initText) {

    String html = loadTemplate();

    StringBuffer showInformationScript = new StringBuffer();
    showInformationScript.append("showInformation(");
    showInformationScript.append(toJsString(title) + ",");
    showInformationScript.append(toJsString(initText) + ");");

    String commandsHTML = html.replace("// ${init}", showInformationScript.toString());

    writeString(out, commandsHTML);

  }

  private static String toJsString(String value) {
    // String.valueOf turns null into "null", so a null title shows as the word null. Quoting
    // escapes quotes and backslashes, so the text a"b becomes "a\"b" in the script.
    return JSONObject.quote(String.valueOf(value));
  }

}
