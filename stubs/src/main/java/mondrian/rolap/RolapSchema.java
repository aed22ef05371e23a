// Stand-in for the OLAP engine's API: a loaded schema and the connection it reads its data through.
package mondrian.rolap;

import mondrian.olap.Connection;
import mondrian.olap.Schema;

public class RolapSchema implements Schema {

    private final String id;
    private final String name;
    private final Connection internalConnection;

    public RolapSchema(String id, String name, Connection internalConnection) {
        this.id = id;
        this.name = name;
        this.internalConnection = internalConnection;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public Connection getInternalConnection() {
        return internalConnection;
    }
}
