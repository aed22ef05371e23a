// Stand-in for the BI server's API: the service that lists the server's OLAP catalogs.
package org.pentaho.platform.plugin.action.mondrian.catalog;

import java.util.List;

import org.pentaho.platform.api.engine.IPentahoSession;

public interface IMondrianCatalogService {
  List<MondrianCatalog> listCatalogs(IPentahoSession session, boolean jndiOnly);
}
