// Stand-in for the BI server's API: the catalog service, listing the catalogs the host registered.
package org.pentaho.platform.plugin.action.mondrian.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pentaho.platform.api.engine.IPentahoSession;

public class CatalogService implements IMondrianCatalogService {
  private final List<MondrianCatalog> catalogs = new CopyOnWriteArrayList<MondrianCatalog>();

  /** Host side: adds a catalog. */
  public void addCatalog(MondrianCatalog catalog) {
    catalogs.add(catalog);
  }

  public List<MondrianCatalog> listCatalogs(IPentahoSession session, boolean jndiOnly) {
    return new ArrayList<MondrianCatalog>(catalogs);
  }
}
