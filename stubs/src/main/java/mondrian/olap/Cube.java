// Stand-in for the OLAP engine's API: a cube.
package mondrian.olap;

public interface Cube {

    String getName();

    String getUniqueName();

    String getCaption();

    String getDescription();

    boolean isVisible();

    Dimension[] getDimensions();

    Schema getSchema();

    /** @param role the access role, or null for the connection's own role */
    SchemaReader getSchemaReader(Object role);
}
