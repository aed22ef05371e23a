// Stand-in for the BI server's API: a cube of an OLAP catalog.
package org.pentaho.platform.plugin.action.mondrian.catalog;

public class MondrianCube {
  private final String name;
  private final String id;

  public MondrianCube(String name, String id) {
    this.name = name;
    this.id = id;
  }

  public String getName() { return name; }
  public String getId() { return id; }
}
