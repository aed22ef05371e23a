// Stand-in for the OLAP engine's API: the star join of a cube's fact and dimension tables.
package mondrian.rolap;

import mondrian.olap.MondrianDef;

public class RolapStar {

    private RolapStar() {
    }

    /** A column of the star, given by its SQL expression. */
    public static class Column {

        private final MondrianDef.Expression expression;

        public Column(MondrianDef.Expression expression) {
            this.expression = expression;
        }

        public MondrianDef.Expression getExpression() {
            return expression;
        }
    }
}
