// Stand-in for the metadata library: a metadata domain and its logical models.
package org.pentaho.metadata.model;

import java.util.ArrayList;
import java.util.List;

public class Domain {
  private final String id;
  private final List<LogicalModel> logicalModels = new ArrayList<LogicalModel>();

  public Domain(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public List<LogicalModel> getLogicalModels() {
    return logicalModels;
  }
}
