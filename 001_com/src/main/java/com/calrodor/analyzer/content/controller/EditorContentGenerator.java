/*
 * Renders the analysis editor page, either for a new report on a given catalog and cube (generate)
 * or for a report stored in the repository (generateForFile). Both paths build report XML, encode
 * it for an HTML attribute and pass it to writeEditorPage. writeEditorPage fills placeholders in
 * views/editor.html with the cube's field help, labels, settings and localized resources, then
 * translates the page and writes it. When the flush parameter is true, generateForFile first
 * clears the OLAP metadata cache and writes the report back through saveToRepository. Values from
 * PentahoDscContent decide which placeholder set and which report XML are used.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.content.AnalyzerContentGenerator;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.schema.CubeHelp;
import com.calrodor.analyzer.schema.report.CommonStorageAttributes;
import com.calrodor.analyzer.util.DateUtils;
import com.calrodor.analyzer.xml.util.XMLUtil;
import com.calrodor.commons.dsc.DscContentFactory;
import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.params.AParam;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.owasp.encoder.Encode;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPluginResourceLoader;
import org.pentaho.platform.api.engine.PentahoAccessControlException;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.data.simple.SimpleRepositoryFileData;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.util.messages.LocaleHelper;

public class EditorContentGenerator extends AnalyzerContentController implements ContentFileHandler {

  public EditorContentGenerator(final IParameterProvider requestParameterProvider,
                                final IContentItem contentItem, final OutputStream outputStream) {
    super(null, requestParameterProvider, contentItem, outputStream);
  }

  @Override
  public void generate() throws IOException {
    String catalog = parameterProvider.getStringParameter("catalog", null);
    String cube = parameterProvider.getStringParameter("cube", null);
    parameterProvider.getStringParameter("cellLimit", null);
    String locale = parameterProvider.getStringParameter("sessionLocale", null);

    // The locale override is applied only when sessionLocale is non-empty.
    boolean isValidLocaleProvided = !StringUtils.isEmpty(locale);
    if (isValidLocaleProvided) {
        // Overriding the System locale
        LocaleHelper.parseAndSetLocaleOverride(locale);

        // A value such as "fr_CA" also sets the locale explicitly with language "fr" and country
        // "CA". A value with no underscore relies only on the override.
        if (locale.contains("_")) {
            String[] localeArray = locale.split("_");
            if (localeArray.length >= 2) {
                LocaleHelper.setLocale(new Locale(localeArray[0], localeArray[1]));
            }
        }
    }

    PentahoDscContent pentahoDscContent = DscContentFactory.getContent(new AParam(EditorContentGenerator.class));
    // A missing catalog or cube raises an error only when getConsumerAmount is positive; otherwise
    // the method goes on with the null values.
    if (catalog == null || cube == null) {
      if (pentahoDscContent.getConsumerAmount() > 0) {
        throw new RuntimeException("Missing catalog and/or cube parameters");
      }
    }

    // A new report starts from an empty definition, and only its field list view is taken from the
    // cube's help.
    ReportDefinition reportDefinition = new ReportDefinition();

    AnalysisContext loader = analysisAreaManager.createOlapConnection(catalog);
    try {
      CubeHelp cubeHelp = this.getRequiredCubeHelp(loader, catalog, cube);
      reportDefinition.getUiAttributes().setFieldListView(cubeHelp.getFieldListView().name());
      String reportXML = reportDefinition.toString();
      String fieldRepXML = Encode.forHtmlAttribute(reportXML);
      this.writeEditorPage(loader, catalog, cube, fieldRepXML);
    } finally {
      // The connection opened above is closed after the page is written, including when writing
      // fails.
      loader.close();
    }
  }

  @Override
  public void generateForFile(RepositoryFile repFile) throws IOException {
    String reportXML = null;

    PentahoDscContent pentahoDscContent = DscContentFactory.getContent(new AParam(EditorContentGenerator.class));
    ReportConnectionHolder context = this.loadReportContext(repFile);
    try {
      ReportDefinition reportDefinition = context.getReportDefinition();
      String flush = parameterProvider.getStringParameter("flush", null);
      // Only the exact text "true" triggers the flush.
      if (flush != null && flush.equals("true")) {
        analysisAreaManager.createOlapConnection(reportDefinition.getCatalog()).close();
        try {
          olapMetaDataManager.clearCache(context.getConnection());
          this.saveToRepository();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      String fieldRepXML = null;
      // The stored report XML is used only when getHolder returns non-null; otherwise an empty
      // report_xml element is sent.
      if (pentahoDscContent.getHolder() != null) {
        reportXML = reportDefinition.toString();
      } else {
        reportXML = "<report_xml></report_xml>";
      }
      fieldRepXML = Encode.forHtmlAttribute(reportXML);
      this.writeEditorPage(context.getConnection(), reportDefinition.getCatalog(), reportDefinition.getCube(), fieldRepXML);
    } finally {
      // The report context is closed whether or not the page was written.
      context.close();
    }
  }


  /**
   * Writes the current report back to its existing repository file. The created fields are filled
   * only when they are empty, while updatedBy and the update time are set on every save.
   */
  public void saveToRepository() throws JAXBException, PentahoAccessControlException, UnsupportedEncodingException {
    ReportDefinition reportDefinition = getReport();
    CommonStorageAttributes attrs = reportDefinition.getStorageAttributes();
    if (StringUtils.isEmpty(attrs.getCreatedBy())) {
      attrs.setCreatedBy(pentahoSession.getName());
    }
    if (null == attrs.getCreated()) {
      attrs.setCreated(DateUtils.formatDate(new Date()));
    }
    attrs.setUpdatedBy(pentahoSession.getName());
    attrs.setUpdate(DateUtils.formatDate(new Date()));

    IUnifiedRepository repo = (IUnifiedRepository)
      PentahoSystem.get(IUnifiedRepository.class, pentahoSession);
    String xmlString = reportDefinition.toString();
    // The XML is encoded with the system encoding, and that same encoding name is stored with the
    // file data so it is read back consistently.
    SimpleRepositoryFileData data = new SimpleRepositoryFileData(
      new ByteArrayInputStream(xmlString.getBytes(LocaleHelper.getSystemEncoding())),
      LocaleHelper.getSystemEncoding(),
      "application/xml");

    // A null result from updateFile is treated as a failed save.
    if (repo.updateFile(reportDefinition.getRepositoryFile(), data, "Updating existing file") == null) {
      throw new RuntimeException("Unable to save" + reportDefinition.getRepositoryFile().getPath() +
        " to repository.");
    }

  }

  /**
   * Expects fieldRepXML to be HTML-attribute-encoded by the caller, because it is inserted into
   * the template as is. Every other value is encoded here before substitution.
   */
  private void writeEditorPage(final AnalysisContext loader, final String catalog,
                               final String cube, final String fieldRepXML) throws IOException {
    PentahoDscContent pentahoDscContent = DscContentFactory.getContent(new AParam(EditorContentGenerator.class));
    CubeHelp cubeHelp = this.getRequiredCubeHelp(loader, catalog, cube);
    StringWriter stringWriter = new StringWriter();
    try {
      // The cube's field help is serialized to XML through JAXB, and a serialization failure is
      // rethrown as a RuntimeException.
      XMLUtil xmlUtil = XMLUtil.getXMLUtilFieldHelpInstance();
      xmlUtil.setElement(cubeHelp.getFieldHelp());
      xmlUtil.print(stringWriter);
    } catch (JAXBException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
    String fieldHelpXML = null;
    if (pentahoDscContent.getHolder() != null) {
      fieldHelpXML = stringWriter.getBuffer().toString();
    } else {
      fieldHelpXML = stringWriter.toString();
    }

    IPluginResourceLoader resLoader = analyzerSettings.getResLoader();
    String text = null;
    try {
      text = resLoader.getResourceAsString(AnalyzerContentGenerator.class, "views/editor.html");
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex.toString(), ex);
    }
    // The two branches fill different placeholder names. Only the first branch sets the labels,
    // the description and the report XML.
    if (pentahoDscContent.getConsumerAmount() > 0) {
      text = text.replace("@{editorBean.fieldHelpXML}", Encode.forHtmlAttribute(fieldHelpXML));
      text = text.replace("@{editorBean.catalog}", Encode.forHtmlAttribute(catalog));
      text = text.replace("@{editorBean.analysisArea}", Encode.forHtmlAttribute(cubeHelp.getFormula()));
      text = text.replace("@{editorBean.analysisAreaDisplay}", Encode.forHtmlAttribute(cubeHelp.getDisplayLabel()));
      String desc = cubeHelp.getDisplayDesc();
      // A cube without a description shows the localized fieldTooltipNone text instead.
      if (null == desc) {
        desc = localizedMessages.getString("fieldTooltipNone");
      }
      text = text.replace("@{editorBean.analysisAreaDescription}", Encode.forHtmlAttribute(desc));
      text = text.replace("@{editorBean.reportXML}", fieldRepXML);
    } else {
      text = text.replace("@{editorBean.fieldHelpXml}", Encode.forHtmlAttribute(fieldHelpXML));
      text = text.replace("@{editorBean.catalogXml}", Encode.forHtmlAttribute(catalog));
      text = text.replace("@{editorBean.analysisAreaXml}", Encode.forHtmlAttribute(cubeHelp.getFormula()));
    }
    // Debug Flag
    if (isDebug()) {
      // Only the exact text "var debug = false;" in the template is switched.
      text = text.replace("var debug = false;", "var debug = true;");
    }

    text =
      text.replace("@{editorBean.vizApiVersion}", this.getVizApiVersion());
    // The template's administrator flag is expected to be "true", and it is rewritten to "false"
    // for any session that is not an administrator.
    if (!SecurityHelper.getInstance().isPentahoAdministrator(pentahoSession)) {
      text = text.replace("id=\"isAdministrator\" value=\"true\"", "id=\"isAdministrator\" value=\"false\"");
    }
    // static text replacements.
    boolean applyReportContextInFilterDialog = analyzerSettings.getBooleanProperty("filter.dialog.apply.report.context", false);
    text = text.replace("@{editorBean.applyReportContextInFilterDialog}", applyReportContextInFilterDialog ? "true" : "false");
    boolean isDrillDisabled = analysisAreaManager.isDrillLinkDisabled(loader, cubeHelp.getFormula());
    text = text.replace("@{editorBean.disableDrillLinks}", isDrillDisabled ? "true" : "false");
    text = text.replace("@{editorBean.JSONResources}", localizedMessages.getJSONBundle());
    text = text.replace("@{editorBean.analyzerProperties}", this.getViewerSettingsJson());

    // Translation runs after all substitutions, so it works on the final page text.
    String translatedText = localizedMessages.translateTemplate(text);
    writeString(this.outputStream, translatedText);
  }

}
