// Stand-in for the OLAP engine's API: a dimension.
package mondrian.olap;

public interface Dimension {

    String getName();

    String getUniqueName();

    String getCaption();

    boolean isMeasures();

    boolean isVisible();

    Hierarchy[] getHierarchies();
}
