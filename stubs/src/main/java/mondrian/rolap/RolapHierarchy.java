// Stand-in for the OLAP engine's API: a hierarchy of a cube dimension, with the relation its levels read from.
package mondrian.rolap;

import java.util.ArrayList;
import java.util.List;

import mondrian.olap.Hierarchy;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.MondrianDef;

public class RolapHierarchy implements Hierarchy {

    final RolapCubeDimension dimension;
    private final String name;
    private final String uniqueName;
    private final String caption;
    private final boolean hasAll;
    private final MondrianDef.RelationOrJoin relation;
    private boolean visible = true;
    private Member defaultMember;
    final List<RolapCubeLevel> levels = new ArrayList<RolapCubeLevel>();

    /** Adds itself to the dimension's hierarchies. */
    public RolapHierarchy(RolapCubeDimension dimension, String name, String uniqueName, String caption,
            boolean hasAll, MondrianDef.RelationOrJoin relation) {
        this.dimension = dimension;
        this.name = name;
        this.uniqueName = uniqueName;
        this.caption = caption;
        this.hasAll = hasAll;
        this.relation = relation;
        dimension.hierarchies.add(this);
    }

    /** The table (or join) the hierarchy's levels read from. */
    public MondrianDef.RelationOrJoin getRelation() {
        return relation;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUniqueName() {
        return uniqueName;
    }

    @Override
    public String getCaption() {
        return caption != null ? caption : name;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean hasAll() {
        return hasAll;
    }

    @Override
    public RolapCubeLevel[] getLevels() {
        return levels.toArray(new RolapCubeLevel[0]);
    }

    @Override
    public Member getDefaultMember() {
        return defaultMember;
    }

    public void setDefaultMember(Member defaultMember) {
        this.defaultMember = defaultMember;
    }

    @Override
    public String toString() {
        return uniqueName;
    }
}
