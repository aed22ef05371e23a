// Stand-in for the OLAP engine's API: a hierarchy.
package mondrian.olap;

public interface Hierarchy {

    String getName();

    String getUniqueName();

    String getCaption();

    boolean isVisible();

    boolean hasAll();

    Level[] getLevels();

    Member getDefaultMember();
}
