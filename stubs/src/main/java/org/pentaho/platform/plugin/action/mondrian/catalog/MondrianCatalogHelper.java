// Stand-in for the BI server's API: the name of the cache region of the OLAP catalogs.
package org.pentaho.platform.plugin.action.mondrian.catalog;

public class MondrianCatalogHelper {
  public static final String MONDRIAN_CATALOG_CACHE_REGION = "mondrian-catalog-cache";
}
