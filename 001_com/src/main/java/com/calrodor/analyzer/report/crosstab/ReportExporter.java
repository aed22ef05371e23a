package com.calrodor.analyzer.report.crosstab;

import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.schema.report.ChartOptions;
import com.calrodor.analyzer.service.ChartSettings;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.util.CommonUtil;
import com.calrodor.analyzer.xml.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.IContentGenerator;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IPluginManager;
import org.pentaho.platform.engine.core.output.SimpleOutputHandler;
import org.pentaho.platform.engine.core.solution.SimpleParameterProvider;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Creates a chart image in png format and returns it as a <tt>File</tt>.
 */
public class ReportExporter {

  /* member vars */
  protected ReportGrid report = null;
  protected AnalysisAreaManager areaManager = null;
  protected ChartSettings service = null;
  protected ReportJsonGenerator helper = null;
  /**
   * Never null: the constructors substitute a default PrintSettings whose overflow is null.
   */
  protected final PrintSettings settings;

  private static final String APP_FOLDER = "analyzer"; //$NON-NLS-1$
  private static final String SETTINGS_PATH = APP_FOLDER + "/settings.xml"; //$NON-NLS-1$
  private static final String XANALYZER_GENERATOR = "xanalyzer"; //$NON-NLS-1$
  private static final String CGG_PRINT_GENERATOR = "cggPrint"; //$NON-NLS-1$

  static final Log LOG = LogFactory.getLog(ReportExporter.class);

  /**
   * Creates a new ReportExporter for the given crosstab, AnalysisAreaManager,
   * and ChartSettings.
   * 
   * @param report
   * @param areaManager
   * @param settings
   */
  public ReportExporter(ReportGrid report, AnalysisAreaManager areaManager, ChartSettings settings) {
    this(report, areaManager, settings, null);
  }

  /**
   * Creates a new ReportExporter for the given crosstab, AnalysisAreaManager,
   * ChartSettings and PrintSettings.
   * 
   * @param report
   * @param areaManager
   * @param settings
   * @param pSettings
   */
  public ReportExporter(ReportGrid report, AnalysisAreaManager areaManager, ChartSettings settings, PrintSettings pSettings) {
    this.report = report;
    this.areaManager = areaManager;
    this.service = settings;
    this.helper = new ReportJsonGenerator(this.report, areaManager);
    this.settings = ( pSettings != null ? pSettings : new PrintSettings() );
  }

  /**
   * Creates a chart image.
   * 
   * @return The chart image file.
   */
  public File[] export() {
    File[] files = null;

    String chartType = service.customChartType;
    //replace slashes so the chart type can be used in a settings key
    String targetType = chartType;
    if ( targetType != null ) {
      targetType = targetType.replace('/', '-');
    }

    //first look for registered content-generator for export
    String genType = PentahoSystem.getSystemSetting(SETTINGS_PATH, "json-chart-content-generators/" + targetType, ""); //$NON-NLS-1$
    if ( StringUtils.isEmpty(genType) ) {
      // Without a configured generator only visual-model chart types fall back to the xanalyzer
      // generator; others return null and produce no files.
      if (!CommonUtil.isVisualModel(chartType)) {
        //charts w/o visual model are not currently supported
        LOG.warn("Error in Analyzer export. No content-generator available to print: " + chartType); //$NON-NLS-1$  
        return null;
      }
      genType = XANALYZER_GENERATOR;
    }

    IPentahoSession session = PentahoSessionHolder.getSession();
    IPluginManager pluginMan = PentahoSystem.get(IPluginManager.class, session);

    SimpleOutputHandler outputHandler = null;
    OutputStream out = null;
    // PAGE overflow buffers the generator output in memory and splits it into one file per MIME
    // part; any other value writes a single temp png directly.
    boolean overflowPage = PrintSettings.Overflow.PAGE.equals(settings.getOverflow());
    try {
      Object generator = pluginMan.getContentGenerator(genType, "service"); //$NON-NLS-1$
      IContentGenerator contentGenerator = (IContentGenerator) generator;
      contentGenerator.setSession(session);

      // set up parameters
      Map<String, IParameterProvider> paramProviders = buildParameterProviders(targetType);
      contentGenerator.setParameterProviders(paramProviders);

      try {

        if (overflowPage) {
          out = new ByteArrayOutputStream();

        } else {
          String printTempPath = CommonUtil.getTempDir();
          files = new File[1];
          files[0] = CommonUtil.createTempFile("png", printTempPath); //$NON-NLS-1$
          out = new FileOutputStream(files[0]);
        }

        outputHandler = new SimpleOutputHandler(out, false);
        contentGenerator.setOutputHandler(outputHandler);

        // The generator writes into out through the output handler, so out must stay open until
        // this returns.
        contentGenerator.createContent();

        if (overflowPage) {
          // The buffer is read here, before the finally block closes the stream.
          files = splitParts(((ByteArrayOutputStream) out).toByteArray());
        }

      } finally {
        if (out != null) {
          IOUtils.closeQuietly(out);
        }
      }
    } catch (Exception e) {
      // Any failure, in the generator or while splitting, is logged and the method returns null
      // rather than a partial array.
      LOG.error(e.getLocalizedMessage(), e);
      files = null;
    }

    return files;
  }

  /**
   * Parses the buffer as multipart/mixed and writes each body part to its own temp png, in part
   * order; zero parts give an empty array.
   */
  private File[] splitParts(byte[] imgStream) throws MessagingException, IOException {
    MimeMultipart mpart = new MimeMultipart(new ByteArrayDataSource(imgStream, "multipart/mixed"));
    int n = mpart.getCount();
    File[] result = new File[n];
    for (int i = 0; i < n; i++) {
      BodyPart bodyPart = mpart.getBodyPart(i);
      result[i] = saveStream(bodyPart.getInputStream());
    }

    return result;
  }

  private File saveStream(InputStream stream) throws IOException {
    String printTempPath = CommonUtil.getTempDir();
    File file = CommonUtil.createTempFile("png", printTempPath); //$NON-NLS-1$
    // REPLACE_EXISTING lets the copy overwrite the temp file if it already exists; Files.copy
    // otherwise throws when the target exists.
    Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return file;
  }

  /**
   * Build parameter providers for chart generator.
   * 
   * @param targetType
   * @return 
   * @throws JAXBException
   * @throws SAXException
   * @throws ParserConfigurationException
   * @throws JSONException
   * @throws IOException
   */
  protected Map<String, IParameterProvider> buildParameterProviders(String targetType) throws JAXBException, SAXException, ParserConfigurationException, JSONException,
      IOException {
    Map<String, IParameterProvider> providers = new HashMap<String, IParameterProvider>();

    Map<String, Object> parameters = new HashMap<String, Object>();

    // The "request" provider carries the report JSON, plugin data, chart options in XML and JSON
    // form, and the selected members.
    parameters.put("json", serializeModel()); //$NON-NLS-1$
    parameters.put("jsonConfig", report.getRequest().getUiAttributes().getPluginData()); //$NON-NLS-1$

    String chartOptions = chartOptionsXml(); //serialize chart options
    parameters.put("chartOptions", chartOptions); //$NON-NLS-1$

    parameters.put("chartOptionsJSON", attributesToJson(chartOptions)); //serialize chart options attributes to json //$NON-NLS-1$
    parameters.put("visualMapJSON", visualMapJson()); //serialize selected members to json //$NON-NLS-1$

    // add parameter for chart type
    String chartType = service.customChartType;
    parameters.put("vizId", chartType); //$NON-NLS-1$

    // add chart height and width parameters
    parameters.put("chartHeight", "" + service.column); //$NON-NLS-1$ //$NON-NLS-2$
    parameters.put("chartWidth", "" + service.row); //$NON-NLS-1$ //$NON-NLS-2$

    //add printing options
    PrintSettings.Overflow overflow = settings.getOverflow();
    // The overflow is sent by enum name, for example "PAGE", and omitted entirely when unset.
    if (overflow != null)
      parameters.put("multiChartOverflow", overflow.toString()); //$NON-NLS-1$

    providers.put("request", new SimpleParameterProvider(parameters)); //$NON-NLS-1$

    // the "path" parameter provider only carries the "cmd" parameter
    Map<String, Object> params = new HashMap<String, Object>();
    // For type "a-b" this reads a-b-content-generator-path. Visual-model types without a setting
    // fall back to cggPrint; others keep an empty cmd.
    String cmd = PentahoSystem.getSystemSetting(SETTINGS_PATH, targetType + "-content-generator-path", ""); //$NON-NLS-1$ //$NON-NLS-2$
    if (StringUtils.isEmpty(cmd)) {
      if (CommonUtil.isVisualModel(chartType)) {
        cmd = CGG_PRINT_GENERATOR;
      }
    }
    
    // check config; cmd should not contain leading '/' character
    if (StringUtils.isNotEmpty(cmd.trim())) {
      // Whitespace is trimmed and one "/" prefixed, so "cggPrint" becomes "/cggPrint"; an empty
      // cmd leaves the "path" provider with no parameters.
      params.put("cmd", "/" + cmd.trim()); //$NON-NLS-1$
    }
    providers.put("path", new SimpleParameterProvider(params)); //$NON-NLS-1$

    return providers;
  }

  /**
   * serialize model for xanalyzer
   * 
   * @return
   */
  protected String serializeModel() {
    StringWriter writer = new StringWriter();
    try {
      helper.writeReport(writer);
    } catch (IOException e) {
      LOG.error(e.getLocalizedMessage(), e);
      // A write failure yields an empty "json" parameter instead of failing the export.
      return ""; //$NON-NLS-1$
    }

    // the chart generator takes the JSON alone, without the status comment written ahead of it
    return StringUtils.substringAfter(writer.toString(), "*/");
  }

  /**
   * Convert chart options attributes into json string.
   * 
   * @param attributesXml
   * @return
   * @throws JSONException
   * @throws IOException
   * @throws SAXException
   * @throws ParserConfigurationException
   */
  protected String attributesToJson(String attributesXml) throws JSONException, IOException, SAXException, ParserConfigurationException {
    // Only attributes of the root element are copied, as string values; child elements are
    // ignored.
    JSONObject object = new JSONObject();

    DocumentBuilderFactory dbFactory = XMLUtil.getDocumentBuilderFactory();
    dbFactory.setNamespaceAware(true);
    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    // getBytes uses the platform default charset for the bytes fed to the parser.
    ByteArrayInputStream input = new ByteArrayInputStream(attributesXml.getBytes());
    Document doc = dBuilder.parse(input);
    doc.getDocumentElement().normalize();
    input.close();

    int n = doc.getDocumentElement().getAttributes().getLength();
    for (int i = 0; i < n; i++) {
      Node node = doc.getDocumentElement().getAttributes().item(i);
      // Only an attribute named exactly "xmlns" is skipped; prefixed declarations such as
      // "xmlns:ns2" are copied.
      if (!node.getNodeName().equals("xmlns")) //$NON-NLS-1$
        object.put(node.getNodeName(), node.getNodeValue());
    }

    return object.toString();
  }

  /**
   * Convert chart options into xml string.
   * 
   * @return
   * @throws JAXBException
   */
  protected String chartOptionsXml() throws JAXBException {
    JAXBContext context = JAXBContext.newInstance(ChartOptions.class);
    Marshaller marshaller = context.createMarshaller();
    // JAXB_FRAGMENT omits the XML declaration, so the string holds only the chartOptions element.
    marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
    StringWriter writer = new StringWriter();
    // The element is named chartOptions in namespace "uri"; attributesToJson parses this same
    // string.
    JAXBElement<ChartOptions> jaxbElem = new JAXBElement<ChartOptions>(new QName("uri", "chartOptions"), ChartOptions.class, report.getRequest().getChartOptions()); //$NON-NLS-1$ //$NON-NLS-2$
    marshaller.marshal(jaxbElem, writer);
    return writer.toString();
  }

  /**
   * Serialize selected members
   * 
   * @return
   * @throws JSONException
   */
  protected String visualMapJson() throws JSONException {
    // serialize selected members for each attribute into some component/object
    // consumable by our JavaScript code
    JSONObject object = new JSONObject();
    // Each filter key maps to a JSON array of its members in list order; no filters give "{}".
    for (Map.Entry<String, List<String>> entry : service.memberFilters.entrySet()) {
      JSONArray array = new JSONArray();
      object.put(entry.getKey(), array);
      for (String item : entry.getValue()) {
        array.put(item);
      }
    }

    return object.toString();
  }

}
