// Stand-in for the OLAP engine's API: a stored measure of a cube: an aggregator over a fact column.
package mondrian.rolap;

import mondrian.olap.MondrianDef;

public class RolapBaseCubeMeasure {

    private final RolapCube cube;
    private final String name;
    private final RolapAggregator aggregator;
    private final MondrianDef.Expression expression;

    /** @param expression the fact column (or other expression) the measure aggregates */
    public RolapBaseCubeMeasure(RolapCube cube, String name, RolapAggregator aggregator,
            MondrianDef.Expression expression) {
        this.cube = cube;
        this.name = name;
        this.aggregator = aggregator;
        this.expression = expression;
    }

    public RolapCube getCube() {
        return cube;
    }

    public RolapAggregator getAggregator() {
        return aggregator;
    }

    public MondrianDef.Expression getMondrianDefExpression() {
        return expression;
    }

    /** A measure is never the All member of its hierarchy. */
    public boolean isAll() {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
