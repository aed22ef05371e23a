// Stand-in for the OLAP engine: the JDBC driver for URLs jdbc:olap:Catalog=<classpath resource of a schema XML>.
package mondrian.olap4j;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Accepts {@code jdbc:olap:Catalog=/sample/SampleData.xml} (further {@code ;key=value} pairs are ignored) and
 * returns a connection that is an {@link org.olap4j.OlapConnection}.
 */
public class OlapDriver implements Driver {

    static final String PREFIX = "jdbc:olap:";

    static {
        try {
            DriverManager.registerDriver(new OlapDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String catalog = null;
        for (String part : url.substring(PREFIX.length()).split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase("Catalog")) {
                catalog = part.substring(eq + 1).trim();
            }
        }
        if (catalog == null && info != null) {
            catalog = info.getProperty("Catalog");
        }
        if (catalog == null || catalog.isEmpty()) {
            throw new SQLException("No Catalog in " + url);
        }
        return new OlapConnectionImpl(url, OlapModel.get(catalog)).proxy;
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[] {new DriverPropertyInfo("Catalog", info == null ? null : info.getProperty("Catalog"))};
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
