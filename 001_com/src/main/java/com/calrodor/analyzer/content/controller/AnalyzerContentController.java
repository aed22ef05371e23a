/*
 * Base class for Analyzer content controllers. The constructor stores the request parameters, the
 * target repository file, the content item and the output stream, and fetches shared services from
 * the lifecycle listener singleton. A report context comes either from reportXML in the request or
 * from a stored .xanalyzer file. Both paths parse the XML with JAXB, open an OLAP connection for
 * the report's catalog using any model annotations decoded from the request's annotations JSON,
 * and copy matching request parameters into the report's filters. The returned holder keeps that
 * connection open until a caller closes it. Other helpers write responses in the system encoding,
 * build viewer settings and field help as JSON, and check debug mode.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.FilterDefinition;
import com.calrodor.analyzer.report.ReportRequestService;
import com.calrodor.analyzer.report.crosstab.CellRenderer;
import com.calrodor.analyzer.schema.CubeHelp;
import com.calrodor.analyzer.schema.report.FormatCategoryEnum;
import com.calrodor.analyzer.schema.report.MessageType;
import com.calrodor.analyzer.schema.report.NumberFormat;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;
import com.calrodor.analyzer.schema.report.ReportRecord;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.MondrianConnectionService;
import com.calrodor.analyzer.service.ReportService;
import com.calrodor.analyzer.service.ServiceException;
import com.calrodor.analyzer.service.UsageTrackingService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.service.impl.NumberFormatPattern;
import com.calrodor.analyzer.service.impl.OlapMetaDataManager;
import com.calrodor.analyzer.xml.util.XMLUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.agilebi.modeler.models.annotations.CreateCalculatedMember;
import org.pentaho.agilebi.modeler.models.annotations.CreateMeasure;
import org.pentaho.agilebi.modeler.models.annotations.ModelAnnotation;
import org.pentaho.agilebi.modeler.models.annotations.ModelAnnotationGroup;
import org.pentaho.agilebi.modeler.models.annotations.ShowHideAttribute;
import org.pentaho.agilebi.modeler.models.annotations.ShowHideMeasure;
import org.pentaho.agilebi.modeler.models.annotations.UpdateAttribute;
import org.pentaho.agilebi.modeler.models.annotations.UpdateCalculatedMember;
import org.pentaho.agilebi.modeler.models.annotations.UpdateMeasure;
import org.pentaho.metadata.model.concept.types.AggregationType;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.data.simple.SimpleRepositoryFileData;
import org.pentaho.platform.engine.core.solution.SimpleParameterProvider;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.util.messages.LocaleHelper;

public abstract class AnalyzerContentController {
  /**
   * Created from getClass(), so log output is tagged with the concrete subclass rather than this
   * base class.
   */
  protected Log log = LogFactory.getLog(getClass());

  /**
   * Never null after construction, because the constructor substitutes an empty provider; the
   * fields below are package-private so subclasses in this package, such as the alert controller,
   * can read them directly.
   */
  IParameterProvider parameterProvider;
  RepositoryFile repositoryFile;
  IContentItem contentItem;
  OutputStream outputStream;

  ReportService reportParameterizer;
  MondrianConnectionService reportCacheService;
  AnalysisAreaManager analysisAreaManager;
  ReportRequestService reportRequestService;
  UsageTrackingService usageTrackingService;
  OlapMetaDataManager olapMetaDataManager;
  AppContext analyzerSettings;
  LocalizationService localizedMessages;
  IPentahoSession pentahoSession;

  /**
   * Request parameter names. DEBUG_PARAMETER is also looked up as a key in the Analyzer settings.
   */
  static final String DEBUG_PARAMETER = "debug";
  public static final String REPORT_XML_PARAMETER = "reportXML";
  static final String COMMAND_PARAMETER = "command";
  static final String ID_PARAMETER = "id";
  static final String FILEPATH_PARAMETER = "filepath";
  public static final String MEASURE_ID_PARAMETER = "measureId";
  static final String PATH_PARAMETER = "path";
  static final String ACTION_PARAMETER = "action";
  public static final String ANNOTATIONS_PARAMETER = "annotations";
  static final String CATALOG_PARAMETER = "catalog";
  static final String CUBE_PARAMETER = "cube";
  static final String MEASURE_PARAMETER = "measure";
  static final String CELL_LIMIT_PARAMETER = "cellLimit";
  static final String SESSION_LOCALE_PARAMETER = "sessionLocale";

  private static final String ANALYZER_FOLDER = "analyzer";
  /**
   * Resolves to "analyzer/settings.xml" and is passed to PentahoSystem.getSystemSetting by
   * getVizApiVersion.
   */
  private static final String SETTINGS_PATH = ANALYZER_FOLDER + "/settings.xml";

  public AnalyzerContentController(RepositoryFile repositoryFile,
                                   IParameterProvider parameterProvider, 
                                   IContentItem contentItem, 
                                   OutputStream outputStream){
    // A null provider becomes an empty SimpleParameterProvider, so later lookups return their
    // defaults instead of failing; repositoryFile, contentItem and outputStream are stored as
    // given and may be null, as the alert controller passes a null file.
    this.parameterProvider = parameterProvider == null ? new SimpleParameterProvider() : parameterProvider;
    this.repositoryFile = repositoryFile;
    this.contentItem = contentItem;
    this.outputStream = outputStream;
    // Every service comes from the AnalyzerLifecycleListener singleton at construction time, so
    // that singleton must already be initialised before any controller is built.
    this.reportParameterizer = AnalyzerLifecycleListener.getInstance().getReportManager();
    this.reportCacheService = AnalyzerLifecycleListener.getInstance().getOlapConnectionManager();
    this.analysisAreaManager = AnalyzerLifecycleListener.getInstance().getAnalysisAreaManager();
    this.reportRequestService = AnalyzerLifecycleListener.getInstance().getReportRequestService();
    this.usageTrackingService = AnalyzerLifecycleListener.getInstance().getUsageTrackingService();
    this.olapMetaDataManager = AnalyzerLifecycleListener.getInstance().getOlapMetaDataManager();
    this.analyzerSettings = AnalyzerLifecycleListener.getInstance().getCvAppContext();
    this.localizedMessages = AnalyzerLifecycleListener.getInstance().getLocalizationService();
    // Takes the session bound to the current thread at construction; loadReportContext does not
    // use this field and looks the session up again itself.
    this.pentahoSession = PentahoSessionHolder.getSession();
  }
  
  

  /**
   * Writes a string back to the user.
   * @param out - The Outputstream to write the response to.
   * @param response - The response to be written to the Outputstream.
   * @throws IOException - Thrown when an IO error occurs writing the response.
   */
  protected void writeString(OutputStream out, String response) throws IOException {
    // Encodes with the platform's configured system encoding rather than the JVM default, then
    // flushes so the bytes reach the client even when the caller never closes the stream.
    out.write( response.getBytes( LocaleHelper.getSystemEncoding() ) );
    out.flush();
  }

  /**
   * Method to create ReportConnectionHolder object from the request.
   *
   * @return ReportConnectionHolder object
   */
  protected ReportConnectionHolder createReportContextFromRequest() {
    // The whole report definition arrives as XML in the request; without it no context can be
    // built, so an IllegalStateException is thrown at once.
    String reportXML = parameterProvider.getStringParameter(REPORT_XML_PARAMETER,  null);
    if (reportXML == null) {
      throw new IllegalStateException("ReportXML missing from HTTP request");
    }

    ReportDefinition reportDefinition = null;
    try {
      // JAXB parse failures are rethrown unchecked, so callers get a RuntimeException and no
      // partially built context.
      ReportRecord reportRecord = (ReportRecord) XMLUtil.getXMLUtilReportRecordInstance().read(reportXML);
      reportDefinition = new ReportDefinition(reportRecord);
    } catch(JAXBException e) {
      throw new RuntimeException(e);
    }
    // Opens an OLAP connection for the report's catalog and applies any model annotations in the
    // request; getAnnotations returns null when the request has none. The caller owns this
    // connection through the returned holder and must close it.
    AnalysisContext reportContent = analysisAreaManager.createOlapConnection(reportDefinition.getCatalog(), getAnnotations());

    applyParameters(reportContent, reportDefinition);
    return new ReportConnectionHolder(reportDefinition, reportContent);
  }

  /**
   * Returns the ReportDefinition of the repository file. The connection opened while loading it is closed again.
   * @return ReportDefinition
   */
  protected ReportDefinition getReport() {
    // Only the definition is needed here, so the connection opened by loadReportContext is closed
    // straight away. The definition is still returned after close and has already received the
    // request parameter values.
    ReportConnectionHolder context = loadReportContext(repositoryFile);
    context.close();
    return context.getReportDefinition();
  }

  /**
   * Method to create ReportConnectionHolder object from the report XML file.
   * @param repositoryFile RepositoryFile
   * @return ReportConnectionHolder object
   */
  protected ReportConnectionHolder loadReportContext(RepositoryFile repositoryFile) {
    // Reads the file's content through the unified repository using the session bound to the
    // current thread.
    Serializable fileId = repositoryFile.getId();
    IUnifiedRepository repository = PentahoSystem.get(IUnifiedRepository.class, PentahoSessionHolder.getSession());

    SimpleRepositoryFileData data = null;
    String xml = null;
    try {
      data = repository.getDataForRead(fileId, SimpleRepositoryFileData.class);
      // Decodes with the encoding stored with the file data. Any repository or I/O error is
      // wrapped in a RuntimeException whose message is the cause's toString.
      xml = IOUtils.toString(data.getInputStream(), data.getEncoding());
    } catch (Exception e) {
      throw new RuntimeException(e.toString(), e);
    }

    ReportDefinition reportDefinition = null;
    try {
      ReportRecord reportRecord = (ReportRecord) XMLUtil.getXMLUtilReportRecordInstance().read(xml);
      reportDefinition = new ReportDefinition(reportRecord);
    } catch (JAXBException e) {
      throw new RuntimeException(e);
    }
    // The storage path is set from the repository file, replacing whatever folder and name the
    // stored XML held.
    reportDefinition.getStorageAttributes().getPath().setFolder(repositoryFile.getPath());
    String reportFileName = repositoryFile.getName();
    if(reportFileName.endsWith(".xanalyzer")) {
      // Removes the 10-character ".xanalyzer" extension, e.g. "Sales.xanalyzer" becomes "Sales";
      // names with any other ending are kept whole.
      reportFileName = reportFileName.substring(0, reportFileName.length() - 10); // trim suffix
    }
    reportDefinition.getStorageAttributes().getPath().setName(reportFileName);
    // Keeps a reference to the source file on the definition.
    reportDefinition.setRepositoryFile(repositoryFile);

    // Same connection and parameter steps as createReportContextFromRequest, so both paths yield a
    // holder that the caller must close.
    AnalysisContext reportContent = analysisAreaManager.createOlapConnection(reportDefinition.getCatalog(), getAnnotations() );

    applyParameters(reportContent, reportDefinition);
    return new ReportConnectionHolder(reportDefinition, reportContent);
  }

  /**
   * Copies request values into the report's filters. A filter whose request parameter is missing
   * is skipped and keeps its saved values.
   */
  private void applyParameters(AnalysisContext ctx, ReportDefinition reportDefinition) {
    for(FilterDefinition filter : reportDefinition.getFilterDefinitions( ctx ).values() ) {
      String[] p = null;
      // Range operators take two request parameters, named after the field with _START and _END
      // added, e.g. "Year_START" and "Year_END".
      if (filter.getOperator() == PredicateOperatorEnum.BETWEEN
          || filter.getOperator() == PredicateOperatorEnum.NUMERIC_BETWEEN) {
        // range
        String[] start = getParameterValues( filter.getFieldName() +  "_START" );
        String[] end = getParameterValues( filter.getFieldName() +  "_END" );

        // Both ends must be present; if either is missing the range filter is skipped, not set
        // open-ended.
        if (start == null || end == null) {
          continue;
        } else {
          p = new String[2];
          // Only the first value of each end is used, giving an array of exactly [start, end].
          p[0] = start[0];
          p[1] = end[0];
        }
      } else {
        // Other operators take every value given under the field name itself.
        p = getParameterValues(filter.getFieldName());
      }

      if (p == null) {
        continue;
      }
      for(int i=0; i<p.length; i++) {
        // Only encoded slash and backslash are decoded here; e.g. "North%2FSouth" becomes
        // "North/South", while other percent-escapes stay as they are.
        if(p[i].contains("%2F") || p[i].contains("%5C")) {
          p[i] = p[i].replace("%2F", "/").replace("%5C", "\\");
        }
      }
      // The report service applies the final values to the filter within the open context.
      reportParameterizer.setReportParameter(ctx, reportDefinition, filter, p);
    }
  }

  /**
   * Returns null when the parameter is absent, which callers treat as skip this filter.
   */
  private String[] getParameterValues( String parameter ) {
    // The array form is tried first, so a multi-valued parameter keeps all its values.
    String[] p = parameterProvider.getStringArrayParameter(parameter, null);
    if(p == null) {
      final String freeFormParam = parameterProvider.getStringParameter(parameter, null);
      // A single string is wrapped as a one-element array, so callers always handle arrays.
      if(freeFormParam != null) {
        p = new String[] {freeFormParam};
      }
    }
    return p;
  }

  /**
   * Check if debug mode is set in settings.xml or as an HTTP parameter.
   * @return boolean value of true means we are going to need to use the uncompiled version of the javascript.
   */
  protected boolean isDebug() {
    // Settings are checked first, so a "true" in settings enables debug whatever the request says.
    String settingsDebugValue = this.analyzerSettings.getProperty(DEBUG_PARAMETER);
    if (settingsDebugValue != null && settingsDebugValue.equals("true")) {
      return true;
    }
    // Only the exact, case-sensitive string "true" counts; "TRUE" or "1" leave debug off.
    if (parameterProvider.getStringParameter(DEBUG_PARAMETER, "false").equals("true")) {
      return true;
    }
    return false;
  }

  /**
   * Builds the JSON object of client settings that is handed to the viewer as a string.
   */
  String getViewerSettingsJson() {
    JSONObject viewerSettings = new JSONObject();
    try {
      for (Map.Entry<Object, Object> prop : analyzerSettings.getProperties().entrySet()) {
        final String key = prop.getKey().toString();
        // Only properties whose keys start with "viz." are copied through in bulk; everything else
        // is added below by explicit key.
        if (!key.startsWith("viz.")) {
          continue;
        }
        final String value = prop.getValue().toString();
        // Values are typed before being put: "true" or "false" in any case become booleans, e.g.
        // "TRUE" gives true.
        if (value.equalsIgnoreCase("true")) {
          viewerSettings.put(key, true);
          continue;
        }
        if (value.equalsIgnoreCase("false")) {
          viewerSettings.put(key, false);
          continue;
        }

        try {
          // A value that parses as a number becomes a JSON number, e.g. "12" is stored as 12.0;
          // anything that fails is stored as the original string.
          viewerSettings.put(key, Double.parseDouble(value));
        } catch (Exception e) {
          viewerSettings.put(key, value);
        }
      }
      // Fixed keys with defaults, so the client always receives them even when settings.xml does
      // not define them.
      viewerSettings.put("report.mdx.default.total.type",
          analyzerSettings.getProperty("report.mdx.default.total.type", "SUM"));
      viewerSettings.put("renderer.currency.symbol", analyzerSettings.getProperty("renderer.currency.symbol", "$"));
      viewerSettings.put("chart.options.keepLevelOnDrilldown", analyzerSettings.getBooleanProperty("chart.options.keepLevelOnDrilldown", true));
      viewerSettings.put("report.viewer.edit.disable", analyzerSettings.getBooleanProperty("report.viewer.edit.disable", false));
      viewerSettings.put("report.field.list.collapse", analyzerSettings.getBooleanProperty("report.field.list.collapse", false));
      viewerSettings.put("filter.include.exclude.max.count", analyzerSettings.getIntProperty("filter.include.exclude.max.count", 200));
      viewerSettings.put("filter.selection.max.count", analyzerSettings.getIntProperty("filter.selection.max.count", 500));
      viewerSettings.put("report.mdx.ui.logging", analyzerSettings.getBooleanProperty("report.mdx.ui.logging", true));
      final Color[] mondrianSeriesColors = CellRenderer.loadSeriesColors();
      final JSONArray seriesColors = new JSONArray();
      for (Color color : mondrianSeriesColors) {
        // Each series colour becomes a lowercase six-digit hex string, e.g. red 255, green 0, blue
        // 16 gives "#ff0010".
        String colorString = String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
        seriesColors.put(colorString);
      }
      viewerSettings.put("chart.series.colors", seriesColors);
    } catch (JSONException e) {
      // JSONException is checked in org.json, so it is wrapped unchecked here.
      throw new RuntimeException(e);
    }

    return viewerSettings.toString();
  }

  /**
   * Unlike writeFieldHelpJson, a missing cube help is an error here: a ServiceException with a
   * localized message naming the cube and catalog. The catalog is only used in that message.
   */
  CubeHelp getRequiredCubeHelp(AnalysisContext ctx, String catalog, String cube) {
    CubeHelp cubeHelp = null;
    cubeHelp = analysisAreaManager.getCubeHelp(ctx, cube );

    if(cubeHelp == null) {
      throw new ServiceException(localizedMessages.getString("MissingCubeHelp", cube, catalog));
    }
    return cubeHelp;
  }


  /**
   * Decodes the request's annotations parameter, a JSON array of objects each with "type",
   * "properties" and "source" keys, into a group of model annotations. Returns null, not an empty
   * group, when the parameter is absent.
   */
  ModelAnnotationGroup getAnnotations() {
    String annJsonStr = parameterProvider.getStringParameter( ANNOTATIONS_PARAMETER, null );
    if ( annJsonStr == null ) {
      return null;
    }
    // annotations available, so let's convert
    final ModelAnnotationGroup group = new ModelAnnotationGroup();
    try {
      final JSONArray annotations = new JSONArray( annJsonStr );
      for ( int i = 0; i < annotations.length(); i++ ) {
        final JSONObject annotation = annotations.getJSONObject( i );
        final JSONObject properties = annotation.getJSONObject( "properties" );
        // The type string must match an enum constant name exactly; an unknown name throws
        // IllegalArgumentException from valueOf, which the JSONException handler below does not
        // catch.
        final ModelAnnotation.Type type = ModelAnnotation.Type.valueOf( annotation.getString( "type" ) );
        ModelAnnotation modelAnnotation = null;
        switch ( type ) {
          // Level and measure in the source are optional, but the cube is required; a missing
          // required key throws JSONException, which is wrapped below.
          case CREATE_MEASURE: {
            CreateMeasure createMeasure = new CreateMeasure();
            createMeasure.setName( properties.getString( "name" ) );
            if ( annotation.getJSONObject( "source" ).has( "level" ) ) {
              createMeasure.setLevel( annotation.getJSONObject( "source" ).getString( "level" ) );
            }
            if ( annotation.getJSONObject( "source" ).has( "measure" ) ) {
              createMeasure.setMeasure( annotation.getJSONObject( "source" ).getString( "measure" ) );
            }
            createMeasure.setCube( annotation.getJSONObject( "source" ).getString( "cube" ) );
            createMeasure.setAggregateType(
                AggregationType.valueOf( properties.getString( "aggregationType" ) ) );
            createMeasure.setFormatString(
                toFormatString( properties.getString( "formatCategory" ), properties.getString( "formatScale" ) ) );
            modelAnnotation = new ModelAnnotation( createMeasure );
            break;
          }
          case CREATE_CALCULATED_MEMBER: {
            CreateCalculatedMember createCalculatedMember = new CreateCalculatedMember();
            createCalculatedMember.setName( properties.getString( "name" ) );
            createCalculatedMember.setCaption( properties.getString( "caption" ) );
            createCalculatedMember.setDescription( properties.getString( "description" ) );
            createCalculatedMember.setDimension( properties.getString( "dimension" ) );
            createCalculatedMember.setFormula( properties.getString( "formula" ) );
            // These booleans arrive as strings, and only "true" in any case gives true; every
            // other value gives false.
            createCalculatedMember.setInline( Boolean.parseBoolean( properties.getString( "createdInline" ) ) );
            createCalculatedMember.setCalculateSubtotals( Boolean.parseBoolean( properties.getString( "calculateSubtotals" ) ) );
            // formatScale is used twice, as the decimal place count and in the format string, so
            // it must be an integer string; otherwise a NumberFormatException escapes unwrapped.
            createCalculatedMember.setDecimalPlaces( Integer.parseInt( properties.getString( "formatScale" ) ) );
            createCalculatedMember.setCube( annotation.getJSONObject( "source" ).getString( "cube" ) );
            createCalculatedMember.setFormatCategory( properties.getString( "formatCategory" ) );
            createCalculatedMember.setFormatString(
                toFormatString( properties.getString( "formatCategory" ), properties.getString( "formatScale" ) ) );
            modelAnnotation = new ModelAnnotation( createCalculatedMember );
            break;
          }
          case UPDATE_CALCULATED_MEMBER: {
            UpdateCalculatedMember updateCalculatedMember = new UpdateCalculatedMember();
            // originalName identifies the existing calculated measure being changed, while name
            // carries its new name.
            updateCalculatedMember.setSourceCalculatedMeasure( properties.getString( "originalName" ) );
            updateCalculatedMember.setName( properties.getString( "name" ) );
            updateCalculatedMember.setCaption( properties.getString( "caption" ) );
            updateCalculatedMember.setDescription( properties.getString( "description" ) );
            updateCalculatedMember.setDimension( properties.getString( "dimension" ) );
            updateCalculatedMember.setFormula( properties.getString( "formula" ) );
            updateCalculatedMember.setInline( Boolean.parseBoolean( properties.getString( "createdInline" ) ) );
            updateCalculatedMember.setCalculateSubtotals( Boolean.parseBoolean( properties.getString( "calculateSubtotals" ) ) );
            updateCalculatedMember.setDecimalPlaces( Integer.parseInt( properties.getString( "formatScale" ) ) );
            updateCalculatedMember.setFormatCategory( properties.getString( "formatCategory" ) );
            updateCalculatedMember.setFormatString(
                toFormatString( properties.getString( "formatCategory" ), properties.getString( "formatScale" ) ) );
            updateCalculatedMember.setCube( annotation.getJSONObject( "source" ).getString( "cube" ) );
            modelAnnotation = new ModelAnnotation( updateCalculatedMember );
            break;
          }
          case UPDATE_MEASURE: {
            UpdateMeasure updateMeasure = new UpdateMeasure();
            updateMeasure.setName( properties.getString( "name" ) );
            // The measure is required here, unlike the create case; the cube is optional.
            updateMeasure.setMeasure( annotation.getJSONObject( "source" ).getString( "measure" ) );
            if ( annotation.getJSONObject( "source" ).has( "cube" ) ) {
              updateMeasure.setCube( annotation.getJSONObject( "source" ).getString( "cube" ) );
            }

            // An absent or blank aggregation leaves the aggregation unchanged. The value is
            // upper-cased first, so "sum" maps to SUM.
            if ( properties.has( "aggregation" ) && !StringUtils.isBlank( properties.getString( "aggregation" ) ) ) {
              updateMeasure.setAggregationType(
                  AggregationType.valueOf( properties.getString( "aggregation" ).toUpperCase() ) );
            }

            // Format and caption are set only when present, so omitted properties stay as they
            // were.
            if ( properties.has( "format" ) ) {
              updateMeasure.setFormat( properties.getString( "format" ) );
            }

            if ( properties.has( "caption" ) ) {
              updateMeasure.setCaption( properties.getString( "caption" ) );
            }

            modelAnnotation = new ModelAnnotation( updateMeasure );
            break;
          }
          case SHOW_HIDE_MEASURE: {
            ShowHideMeasure showHideMeasure = new ShowHideMeasure();
            showHideMeasure.setName( properties.getString( "name" ) );
            // getBoolean accepts a JSON boolean or the string "true" or "false"; any other value
            // throws JSONException.
            showHideMeasure.setVisible( properties.getBoolean( "visible" ) );
            showHideMeasure.setCube( annotation.getJSONObject( "source" ).getString( "cube" ) );
            modelAnnotation = new ModelAnnotation( showHideMeasure );
            break;
          }
          case SHOW_HIDE_ATTRIBUTE: {
            ShowHideAttribute showHideAttribute = new ShowHideAttribute();
            showHideAttribute.setName( properties.getString( "name" ) );
            showHideAttribute.setVisible( properties.getBoolean( "visible" ) );
            showHideAttribute.setDimension( properties.getString( "dimension" ) );
            showHideAttribute.setHierarchy( properties.getString( "hierarchy" ) );
            showHideAttribute.setCube( annotation.getJSONObject( "source" ).getString( "cube" ) );
            modelAnnotation = new ModelAnnotation( showHideAttribute );
            break;
          }
          case UPDATE_ATTRIBUTE: {
            UpdateAttribute updateAttribute = new UpdateAttribute();
            updateAttribute.setName( properties.getString( "name" ) );
            updateAttribute.setCube( annotation.getJSONObject( "source" ).getString( "cube" ) );
            updateAttribute.setDimension( properties.getString( "dimension" ) );
            updateAttribute.setHierarchy( properties.getString( "hierarchy" ) );
            updateAttribute.setLevel( properties.getString( "level" ) );
            // Every property in this case is required; the format string is taken as given, not
            // built from category and scale.
            updateAttribute.setFormatString( properties.getString( "formatString" ) );
            modelAnnotation = new ModelAnnotation( updateAttribute );
            break;
          }
          default:
            // Reached for enum constants with no case above; the message carries the raw type
            // string.
            throw new IllegalStateException( "Model action: " + annotation.getString( "type" ) );
        }
        // Annotations are added in array order.
        group.add( modelAnnotation );
      }
    } catch ( JSONException e ) {
      throw new RuntimeException( e );
    }
    return group;
  }

  /**
   * Writes a JSON response holding the fieldhelp description, in xml format, for fields of the given cube.
   * The report context is closed afterwards.
   * 
   * @param ctx Report context
   * @param cube string representing cubename
   */
  protected void writeFieldHelpJson(AnalysisContext ctx, String cube) throws Exception {
    final JSONObject response = new JSONObject();
    CubeHelp cubeHelp = null;
    try {
      cubeHelp = analysisAreaManager.getCubeHelp(ctx, cube);
      StringWriter writer = new StringWriter(); 
      // Serialises the cube's field help as XML into a string that is embedded in the JSON as
      // fieldHelpXml.
      XMLUtil xmlu = XMLUtil.getXMLUtilFieldHelpInstance();
      xmlu.setElement(cubeHelp.getFieldHelp());
      xmlu.print(writer);

      response.put("status", MessageType.SUCCESS);
      response.put("fieldHelpXml", writer.getBuffer().toString());
    } catch (final Exception e) {
      response.put("status", MessageType.EXCEPTION);
      response.put("message", e.getMessage());
    } finally {
      // The context is closed in every case, so callers hand ownership of ctx to this method and
      // must not use it afterwards.
      if (null != ctx) {
        ctx.close();
      }
    }
    // The response is written only after the context has been closed.
    writeString(outputStream, response.toString());
  }

  /**
   * Writes a JSON response holding the fieldhelp description for fields of the given cube in the given catalog.
   * 
   * @param catalog string representing the catalog
   * @param cube string representing cubename
   */
  public void writeFieldHelpJsonForCatalog(String catalog, String cube) throws Exception {
    // Opens a connection without model annotations; writeFieldHelpJson closes it after use.
    AnalysisContext ctx = analysisAreaManager.createOlapConnection( catalog);
    writeFieldHelpJson(ctx, cube);
  }

  /**
   * Turns a category name and a decimal scale string into a number pattern via NumberFormat. The
   * scale must parse as an int, or a NumberFormatException is thrown.
   */
  private String toFormatString( final String formatCategory, final String formatScale ) {
    NumberFormat format = new NumberFormat();
    format.setFormatCategory( FormatCategoryEnum.fromValue( formatCategory ) );
    format.setFormatScale( BigInteger.valueOf( Integer.parseInt( formatScale ) ) );
    return NumberFormatPattern.toPattern( format );
  }
  
  String getVizApiVersion() {
    // Reads "viz-api-version" from analyzer/settings.xml, falling back to "2.0" when the setting
    // is absent.
    return PentahoSystem.getSystemSetting( SETTINGS_PATH, "viz-api-version", "2.0" );
  }
}
