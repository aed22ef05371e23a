// Stand-in for the BI server's API: an OLAP catalog the server knows: its name, schema definition and schema.
package org.pentaho.platform.plugin.action.mondrian.catalog;

public class MondrianCatalog {
  private final String name;
  private final String definition;
  private final MondrianSchema schema;

  public MondrianCatalog(String name, String definition, MondrianSchema schema) {
    this.name = name;
    this.definition = definition;
    this.schema = schema;
  }

  public String getName() { return name; }
  public String getDefinition() { return definition; }
  public MondrianSchema getSchema() { return schema; }
}
