// Stand-in for the OLAP engine's API: base of a connection over a JDBC data source.
package mondrian.rolap;

import javax.sql.DataSource;

import mondrian.olap.Connection;

public abstract class RolapConnection implements Connection {

    private final DataSource dataSource;

    protected RolapConnection(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }
}
