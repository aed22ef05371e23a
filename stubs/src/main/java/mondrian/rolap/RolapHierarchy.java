// Stand-in for the OLAP engine's API: a hierarchy of a cube, with the relation its levels read from.
package mondrian.rolap;

import mondrian.olap.MondrianDef;

public class RolapHierarchy {

    final RolapCube cube;
    private final MondrianDef.RelationOrJoin relation;

    public RolapHierarchy(RolapCube cube, MondrianDef.RelationOrJoin relation) {
        this.cube = cube;
        this.relation = relation;
    }

    /** The table (or join) the hierarchy's levels read from. */
    public MondrianDef.RelationOrJoin getRelation() {
        return relation;
    }
}
