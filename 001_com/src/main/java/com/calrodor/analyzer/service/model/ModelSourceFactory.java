package com.calrodor.analyzer.service.model;

import org.pentaho.platform.plugin.action.mondrian.catalog.IMondrianCatalogService;

/**
 * Helper class to create the ModelSource specific implementation
 */
public class ModelSourceFactory {

  /**
   * This one static value is shared by every source the factory creates. Whatever the last
   * setCatalogService call stored is what later createSource calls hand out.
   */
  static IMondrianCatalogService catalogService;

  /**
   * Creates model source.
   * @param name the source name.
   * @return the model source.
   */
  public static ModelSource createSource(String name) {

    // The name never affects the type: a MondrianModelSource is always returned.
    ModelSource source = new MondrianModelSource();
    // While no service has been set, the new source keeps its own catalog service null.
    if (catalogService != null) {
      ((MondrianModelSource) source).setCatalogService(catalogService);
    }
    source.setName(name);
    return source;
  }

  public static IMondrianCatalogService getCatalogService() {
    return catalogService;
  }

  public static void setCatalogService(IMondrianCatalogService catalogService) {
    ModelSourceFactory.catalogService = catalogService;
  }

}
