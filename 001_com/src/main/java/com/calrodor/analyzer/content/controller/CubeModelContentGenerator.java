/*
 * Serves two modeling requests for one catalog and cube: saving an annotated model through the
 * modeling service, and returning a cube's field help as JSON. The constructor reads the catalog
 * and cube names once from the repository parameters. saveModel instead reads its catalog, target
 * name and overwrite flag from the inherited parameter provider at call time. Both paths consult
 * the platform authorization policy and fetch the model annotations through the inherited
 * getAnnotations. Errors in saveModel propagate as exceptions, whereas generateCubeHelp turns
 * exceptions raised while building the help into a status field of the JSON it writes.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.schema.CubeHelp;
import com.calrodor.analyzer.schema.report.MessageType;
import com.calrodor.analyzer.service.AnnotationService;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.ModelAnnotationException;
import com.calrodor.analyzer.service.ModelingService;
import com.calrodor.analyzer.util.CubeNameHelper;
import com.calrodor.analyzer.xml.util.XMLUtil;

import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.pentaho.agilebi.modeler.models.annotations.ModelAnnotationGroup;
import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.w3c.dom.Document;

public class CubeModelContentGenerator extends AnalyzerContentController {

  protected static final String MEASURE_PREFIX = "[MEASURE:";
  protected static final String MEASURE_SUFFIX = "]";
  
  protected static String OVERWRITE_PARAMETER = "overwrite";
  protected static String DEFAULT_OVERWRITE = "false";
  protected static String NEW_CATALOG_NAME_PARAMETER = "newCatalogName";
  /**
   * These name the fields of the JSON object written by generateCubeHelp; the action field appears
   * only for annotation errors that carry a typed annotation.
   */
  protected static String STATUS_KEY = "status";
  protected static String MESSAGE_KEY = "message";
  protected static String ACTION_KEY = "action";
  protected static String FIELD_HELP_XML_KEY = "fieldHelpXml";
  
  /**
   * Both services are looked up from the lifecycle listener singleton once per generator instance,
   * at construction time.
   */
  AnnotationService modelService = AnalyzerLifecycleListener.getInstance().getMetastoreService();
  ModelingService cubeService = AnalyzerLifecycleListener.getInstance().getModelingService();
  
  /**
   * Resolved once per instance; isModelingAllowed queries it on every check.
   */
  private IAuthorizationPolicy authorizationPolicy = PentahoSystem.get(IAuthorizationPolicy.class);
  
  private String catalog;
  private String cube;
  
  public CubeModelContentGenerator(IParameterProvider parameterProvider,
      IParameterProvider repositoryParams, IContentItem contentItem,
      OutputStream outputStream, IPentahoSession userSession) {
    super(null, repositoryParams, contentItem, outputStream);
    // catalog and cube stay null when the parameters are absent, and generateCubeHelp passes them
    // on as they are.
    catalog = repositoryParams.getStringParameter("catalog", null);
    cube = repositoryParams.getStringParameter("cube", null);
  }

  /**
   * Saves the annotated model under the requested catalog. The authorization check comes first, so
   * an unauthorized caller gets a ModelAnnotationException with a localized message before any
   * annotation or parameter is read.
   */
  public void saveModel() {
    
    if(!isModelingAllowed()){
      LocalizationService localizationService = analysisAreaManager.getLocalizationService();
      throw new ModelAnnotationException(localizationService.getString("errorModelingNotAuthorized"));
    }
    
    ModelAnnotationGroup annotations = getAnnotations();
    // Anything other than a case-insensitive "true" yields false; for example "yes" and a missing
    // parameter both mean no overwrite.
    boolean overwrite = Boolean.parseBoolean(parameterProvider.getStringParameter(OVERWRITE_PARAMETER, DEFAULT_OVERWRITE));
    String catalogName = parameterProvider.getStringParameter("catalog", null);
    // May be null; it is passed to the modeling service unchanged, alongside the existing catalog
    // name.
    String newCatalogName = parameterProvider.getStringParameter(NEW_CATALOG_NAME_PARAMETER, null);

    // Without a catalog name the call returns silently, so nothing is saved and no error is
    // reported.
    if (CubeNameHelper.isEmpty(catalogName)) {
      return;
    }
    
    cubeService.saveModel(catalogName, newCatalogName, annotations, overwrite);
    
  }
  
  /**
   * Writes one JSON object to the output stream. On success it holds status SUCCESS and the field
   * help XML; otherwise it holds an ERROR or EXCEPTION status with the message. The finally block
   * closes the connection opened here before the JSON is written.
   */
  public void generateCubeHelp() throws Exception {
    
    AnalysisContext con = null;
    JSONObject results = new JSONObject();
    try {
      //get annotations
      ModelAnnotationGroup annotations = getAnnotations();
      
      // Unauthorized users are refused only when annotations exist; with null or empty annotations
      // they can still get the help of the plain cube.
      if (!isModelingAllowed() && annotations!=null && annotations.size() > 0) {
          LocalizationService localizationService = analysisAreaManager.getLocalizationService();
          throw new ModelAnnotationException(localizationService.getString("errorModelingNotAuthorized"));
      }

      // The annotations are handed to the connection factory together with the catalog name.
      con = analysisAreaManager.createOlapConnection(catalog, annotations);

      CubeHelp cubeHelp = analysisAreaManager.getCubeHelp(con, cube);
      StringWriter out = new StringWriter();
      // The field help element is printed into an in-memory writer so the XML can be embedded as a
      // string value in the JSON result.
      XMLUtil xmlUtil = XMLUtil.getXMLUtilFieldHelpInstance();
      xmlUtil.setElement(cubeHelp.getFieldHelp());
      xmlUtil.print(out);

      results.put(STATUS_KEY, MessageType.SUCCESS);
      results.put(FIELD_HELP_XML_KEY, out.getBuffer().toString());
    }catch (ModelAnnotationException mae){
      results.put(STATUS_KEY, MessageType.ERROR);
      results.put(MESSAGE_KEY, mae.getMessage());
      if (mae.getAnnotation() != null && mae.getAnnotation().getType() != null) {
          results.put(ACTION_KEY, mae.getAnnotation().getType().toString());
      }
    } catch (Exception e) {
      results.put(STATUS_KEY, MessageType.EXCEPTION);
      results.put(MESSAGE_KEY, e.getMessage());
    } finally {
      if (con != null) {
        con.close();
      }
    }
    // Runs after the finally block, so a response is written even when building the help failed.
    writeString(outputStream, results.toString());
  }
  
  private String toFormatString(String oldFormat, String member) {
    
    String newFormat = oldFormat;
    String name = oldFormat.substring(oldFormat.indexOf('/') + 1);

    if (CubeNameHelper.isEmpty(name)) {
      return newFormat;
    }

    newFormat = oldFormat.replace(name, member);
    return newFormat;
  }
  
  private String serializeXml(Document doc) {
    String s = null;
    try {
      TransformerFactory tf = TransformerFactory.newInstance();
      DOMSource domSource = new DOMSource(doc);
      StringWriter writer = new StringWriter();
      StreamResult result = new StreamResult(writer);
      Transformer transformer = tf.newTransformer();
      transformer.transform(domSource, result);
      s = writer.toString();
    } catch (TransformerConfigurationException e) {
      e.printStackTrace();
    } catch (TransformerException e) {
      e.printStackTrace();
    }
    return s;
  }

  /**
   * True when the current user is allowed the platform's datasource-manage action.
   */
  private boolean isModelingAllowed(){
    return authorizationPolicy.isAllowed("org.pentaho.platform.dataaccess.datasource.security.manage");
  }
  
}
