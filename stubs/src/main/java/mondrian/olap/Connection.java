// Stand-in for the OLAP engine's API: a connection to a schema (its JDBC data source).
package mondrian.olap;

import javax.sql.DataSource;

public interface Connection {

    DataSource getDataSource();

}
