// Stand-in for the OLAP engine's API: a level of a hierarchy.
package mondrian.olap;

import java.util.Map;

public interface Level {

    String getName();

    String getUniqueName();

    String getCaption();

    String getDescription();

    boolean isVisible();

    boolean isAll();

    int getDepth();

    LevelType getLevelType();

    Level getChildLevel();

    Level getParentLevel();

    Hierarchy getHierarchy();

    Dimension getDimension();

    Property[] getProperties();

    Map<String, Annotation> getAnnotationMap();
}
