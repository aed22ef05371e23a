// Stand-in for the OLAP engine's API: a connection over a JDBC data source.
package mondrian.rolap;

import javax.sql.DataSource;

import mondrian.olap.Connection;

public class RolapConnection implements Connection {

    private final DataSource dataSource;

    public RolapConnection(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }
}
