// Stand-in for the OLAP engine's API: a SQL dialect; here only its column data types.
package mondrian.spi;

public interface Dialect {

    /** Broad SQL data type of a column. */
    enum Datatype {
        String,
        Numeric,
        Date
    }
}
