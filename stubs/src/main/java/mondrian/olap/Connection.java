// Stand-in for the OLAP engine's API: a connection to a schema (metadata, MDX parse/execute, JDBC data source).
package mondrian.olap;

import java.io.PrintWriter;

import javax.sql.DataSource;

public interface Connection {

    DataSource getDataSource();

    Schema getSchema();

    SchemaReader getSchemaReader();

    Query parseQuery(String mdx);

    Result execute(Query query);

    CacheControl getCacheControl(PrintWriter pw);

    void close();
}
