/*
 * Mondrian model source that merges annotations already stored for a catalog with a new annotation
 * group. importAnnotations loads the stored group through loadAnnotationGroup, appends the new
 * one, writes the result as XML into the new catalog's repository folder through the platform
 * importer, and then triggers the Mondrian cache publisher. ModelSourceFactory may inject the
 * catalog service after construction, so that field can be null.
 */
package com.calrodor.analyzer.service.model;

import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.ModelAnnotationException;
import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.util.CubeNameHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileSystemException;
import org.pentaho.agilebi.modeler.models.annotations.ModelAnnotationGroup;
import org.pentaho.agilebi.modeler.models.annotations.ModelAnnotationGroupXmlReader;
import org.pentaho.agilebi.modeler.models.annotations.ModelAnnotationGroupXmlWriter;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.plugin.action.mondrian.MondrianCachePublisher;
import org.pentaho.platform.plugin.action.mondrian.catalog.IMondrianCatalogService;
import org.pentaho.platform.plugin.services.importer.IPlatformImporter;
import org.pentaho.platform.plugin.services.importer.RepositoryFileImportBundle;
import org.pentaho.platform.repository.solution.filebased.SolutionRepositoryVfsFileObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that represents a Mondrian Schema Model Source, able to import annotations to a pre-generated schema.
 *
 */
public class MondrianModelSource extends ModelSource {

  private final Log log = LogFactory.getLog(MondrianModelSource.class);

  /**
   * Passed to PentahoSystem.publish to pick the Mondrian cache publisher after the annotations
   * file is written.
   */
  private static final String publisherClassName = MondrianCachePublisher.class.getName();
  /**
   * Catalog folder root: catalog "Sales" stores its annotations at
   * /etc/mondrian/Sales/annotations.xml.
   */
  private static final String CATALOG_PATH_PREFIX = "/etc/mondrian/";
  private static final String ENCODING = "UTF-8";
  private static final String PARAMETERS_FOLDER = "parameters";
  private static final String SCHEMA_FILE_NAME = "schema.xml";
  private static final String ANNOTATIONS_FILE_NAME = "annotations.xml";
  private static final String MIME_TYPE = "application/vnd.pentaho.mondrian+xml";
  /**
   * The import bundle carries the new catalog name under this key.
   */
  private static final String DOMAIN_ID_PARAM = "domain-id";

  /**
   * Resolved once, when the class is first loaded, so the lifecycle listener's analysis area
   * manager must be available before this class is used.
   */
  private static LocalizationService localizationService =
    AnalyzerLifecycleListener.getInstance().getAnalysisAreaManager().getLocalizationService();

  /**
   * Null unless ModelSourceFactory had a service to inject.
   */
  private IMondrianCatalogService catalogService;

  /**
   * Default constructor
   */
  public MondrianModelSource() {
    super(ModelSourceType.MONDRIAN);
  }

  /**
   * Returns true or throws; there is no false path. Failures from any step, including a null
   * oldCatalogName, surface as ModelAnnotationException.
   */
  @Override
  public boolean importAnnotations(String oldCatalogName, String catalogName, boolean xmlaEnabled) {

    try {

      IPentahoSession session = PentahoSessionHolder.getSession();

      ModelAnnotationGroup annotationGroup = getAnnotationGroup();

      // if no new annotations, assume it was already imported.
      if (oldCatalogName.equals(catalogName) && (annotationGroup == null || annotationGroup.isEmpty())) {
        // Same catalog with nothing new means the stored annotations are already current.
        return true;
      }

      // If old annotations are unavailable, assume this is a first time publish and no annotations have been previously set


      ModelAnnotationGroup oldAnnotationGroup = loadAnnotationGroup(oldCatalogName);

      // Nothing stored and nothing new means there is no annotations file to write.
      if ((oldAnnotationGroup.size() == 0) &&
        (annotationGroup == null || annotationGroup.isEmpty())) {
        // No annotations to import, return true
        return true;
      }


      // Add existing annotations to new annotations
      if (annotationGroup != null) {
        // The loaded group is extended in place, so the new annotations follow the old ones in the
        // written XML.
        oldAnnotationGroup.addAll(annotationGroup);
      }

      ModelAnnotationGroupXmlWriter writer = new ModelAnnotationGroupXmlWriter(oldAnnotationGroup);
      String xml = writer.getXML();
      IPlatformImporter platformImporter = PentahoSystem.get(IPlatformImporter.class);


      // The merged file always goes to the new catalog's folder, overwriting any annotations.xml
      // there, even when the old catalog name differs.
      final RepositoryFileImportBundle annotationBundle =
        new RepositoryFileImportBundle.Builder().input(IOUtils.toInputStream(xml, ENCODING))
          .path(CATALOG_PATH_PREFIX + catalogName)
          .name(ANNOTATIONS_FILE_NAME)
          .charSet(ENCODING)
          .overwriteFile(true)
          .mime("text/xml")
          .withParam(DOMAIN_ID_PARAM, catalogName)
          .build();
      platformImporter.importFile(annotationBundle);
      log.debug("imported mondrian annotations");

      // Runs after the import so the published Mondrian data includes the new annotations file.
      PentahoSystem.publish(session, publisherClassName);
      log.info("Published Mondrian annotations with catalogId='" + catalogName + "'.");

      return true;
    } catch (Exception e) {

      throw new ModelAnnotationException(e);
    }

  }

  /**
   * Reads /etc/mondrian/<oldCatalogName>/annotations.xml when it exists. A missing file yields an
   * empty group, as does a NullPointerException, so callers always get a non-null group.
   */
  ModelAnnotationGroup loadAnnotationGroup(String oldCatalogName) throws KettleXMLException, FileSystemException {
    try (SolutionRepositoryVfsFileObject obj = new SolutionRepositoryVfsFileObject(
      CATALOG_PATH_PREFIX + oldCatalogName + "/" + ANNOTATIONS_FILE_NAME)) {
      Document oldAnnotationDoc;
      ModelAnnotationGroup oldAnnotationGroup;
      if (obj.exists()) {
        oldAnnotationDoc = XMLHandler.loadXMLFile(obj);
        ModelAnnotationGroupXmlReader reader = new ModelAnnotationGroupXmlReader();
        oldAnnotationGroup = reader.readModelAnnotationGroup(oldAnnotationDoc);
      } else {
        oldAnnotationGroup = new ModelAnnotationGroup();
      }
      return oldAnnotationGroup;
    } catch (NullPointerException e) { // treat a failed lookup as no stored annotations
      return new ModelAnnotationGroup();
    }
  }


  /**
   * Takes everything after the first '/', not the last. For "a/b/c" the segment is "b/c". If
   * CubeNameHelper rejects it, every occurrence of that text in the path is replaced by the
   * alternative.
   */
  private String replaceLastSegment(String path, String alternative) {
    String tempPath = path;
    String lastSegment = path.substring(path.indexOf('/') + 1);
    if (CubeNameHelper.isValidName(lastSegment)) {
      return tempPath;
    } else {
      return path.replace(lastSegment, alternative);
    }
  }

  /**
   * Sets the name attribute of the first Schema element in place and returns the same document. It
   * returns null when there is no Schema element, and leaves the document unchanged when that
   * element has no name attribute.
   */
  private Document renameSchema(Document doc, String newCatalogMame) {
    NodeList nodeList = doc.getElementsByTagName(AnalyzerConstants.SCHEMA_ELEMENT);

    if (nodeList != null && nodeList.getLength() > 0) {

      Node schemaNode = nodeList.item(0);
      Node name = schemaNode.getAttributes().getNamedItem(AnalyzerConstants.NAME_ELEMENT_ATTRIBUTE);
      if (name != null) {
        name.setNodeValue(newCatalogMame);
      }
      return doc;
    } else {
      return null;
    }
  }

  public IMondrianCatalogService getCatalogService() {
    return catalogService;
  }

  public void setCatalogService(IMondrianCatalogService catalogService) {
    this.catalogService = catalogService;
  }
}
