// Stand-in for the OLAP engine's API: a member of a level.
package mondrian.olap;

import java.util.Map;

public interface Member extends Comparable<Member> {

    String getName();

    String getUniqueName();

    String getCaption();

    String getDescription();

    boolean isMeasure();

    boolean isVisible();

    Level getLevel();

    Hierarchy getHierarchy();

    Member getParentMember();

    /** The key the member sorts by among its siblings, or null when it has none. */
    @SuppressWarnings("rawtypes")
    Comparable getOrderKey();

    Object getPropertyValue(String propertyName);

    String getPropertyFormattedValue(String propertyName);

    Map<String, Annotation> getAnnotationMap();
}
