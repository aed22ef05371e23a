// Stand-in for the BI server's API: the schema of an OLAP catalog: its cubes and roles.
package org.pentaho.platform.plugin.action.mondrian.catalog;

import java.util.List;

public class MondrianSchema {
  private final String name;
  private final List<MondrianCube> cubes;
  private final String[] roleNames;

  public MondrianSchema(String name, List<MondrianCube> cubes, String[] roleNames) {
    this.name = name;
    this.cubes = cubes;
    this.roleNames = roleNames;
  }

  public String getName() { return name; }
  public List<MondrianCube> getCubes() { return cubes; }
  public String[] getRoleNames() { return roleNames; }
}
