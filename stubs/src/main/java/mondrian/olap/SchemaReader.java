// Stand-in for the OLAP engine's API: reads schema metadata and members under an access role.
package mondrian.olap;

import java.util.List;

public interface SchemaReader {

    /** Returns a reader usable outside a running statement. */
    SchemaReader withLocus();

    Cube[] getCubes();

    Dimension[] getCubeDimensions(Cube cube);

    Hierarchy[] getDimensionHierarchies(Dimension dimension);

    Level[] getHierarchyLevels(Hierarchy hierarchy);

    List<Member> getLevelMembers(Level level, boolean includeCalculated);

    Member getMemberByUniqueName(List<Id.Segment> uniqueNameParts, boolean failIfNotFound);
}
