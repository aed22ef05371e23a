/*
 * String constants for the Analyzer model code: file, folder, element and attribute names, a class
 * name and a permission key. MondrianModelSource's renameSchema reads SCHEMA_ELEMENT and
 * NAME_ELEMENT_ATTRIBUTE to find and rename a schema's name attribute.
 */
package com.calrodor.analyzer.service.model;

/**
 * Class containing constants to be used in Analyzer context.
 *
 */
public class AnalyzerConstants {

  public static final String XMI_EXTENSION = ".xmi";
  public static final String MONDRIAN_CATALOG_REF = "MondrianCatalogRef";
  public static final String NAME_ATTRIBUTE = "name";
  public static final String OLAP_SUFFIX = "_OLAP";
  public static final String MONDRIAN_SCHEMA_XML_CONTENT = "MONDRIAN_SCHEMA_XML_CONTENT";
  public static final String MODIFIED_DOMAIN_CLASS = "com.calrodor.analyzer.service.impl.RemoteModelingServiceFacadeImpl.ModifiedDomain";
  public static final String OLAP_CUBES_FOLDER = "olap_cubes";
  /**
   * Same value as NAME_ATTRIBUTE; renameSchema looks up the Schema element's attribute through
   * this one.
   */
  public static final String NAME_ELEMENT_ATTRIBUTE = "name";
  public static final String SCHEMA_ELEMENT = "Schema";
  public static final String MANAGE_DATASOURCE_PERMISSION = "org.pentaho.platform.dataaccess.datasource.security.manage";
}
