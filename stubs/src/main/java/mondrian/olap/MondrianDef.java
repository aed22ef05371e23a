// Stand-in for the OLAP engine's API: the schema definition elements (relations and column expressions).
package mondrian.olap;

public class MondrianDef {

    private MondrianDef() {
    }

    /** A relation: a single table or a join of tables. */
    public abstract static class RelationOrJoin {
    }

    public static class Table extends RelationOrJoin {

        /** Database schema, or null for the default one. */
        public final String schema;
        public final String name;

        public Table(String schema, String name) {
            this.schema = schema;
            this.name = name;
        }

        @Override
        public String toString() {
            return schema == null ? name : schema + "." + name;
        }
    }

    /** A SQL expression in the schema. */
    public abstract static class Expression {
    }

    public static class Column extends Expression {

        /** Table (or alias) the column belongs to, or null when not table-qualified. */
        public final String table;
        public final String name;

        public Column(String table, String name) {
            this.table = table;
            this.name = name;
        }

        @Override
        public String toString() {
            return table == null ? name : table + "." + name;
        }
    }
}
