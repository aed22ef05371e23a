// Stand-in for the BI server's API: the list of the olap4j servers registered in the repository (the host registers none).
package org.pentaho.platform.plugin.services.importexport.legacy;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;

public class MondrianCatalogRepositoryHelper {
  public MondrianCatalogRepositoryHelper(IUnifiedRepository repository) {
  }

  public List<String> getOlap4jServers() {
    return new ArrayList<String>();
  }
}
