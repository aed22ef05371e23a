// Stand-in for the OLAP engine's API: a cube of a schema and its fact relation.
package mondrian.rolap;

import mondrian.olap.MondrianDef;

public class RolapCube {

    private final RolapSchema schema;
    private final String name;
    private final MondrianDef.RelationOrJoin fact;

    public RolapCube(RolapSchema schema, String name, MondrianDef.RelationOrJoin fact) {
        this.schema = schema;
        this.name = name;
        this.fact = fact;
    }

    public RolapSchema getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public MondrianDef.RelationOrJoin getFact() {
        return fact;
    }

    @Override
    public String toString() {
        return name;
    }
}
