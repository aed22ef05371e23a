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
}
