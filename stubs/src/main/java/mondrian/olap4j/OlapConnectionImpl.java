// Stand-in for the OLAP engine: an olap4j connection to one catalog (also a plain JDBC connection for DRILLTHROUGH).
package mondrian.olap4j;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mondrian.xmla.XmlaHandler;

import org.olap4j.CellSet;
import org.olap4j.OlapConnection;
import org.olap4j.OlapDatabaseMetaData;
import org.olap4j.OlapException;
import org.olap4j.OlapStatement;
import org.olap4j.PreparedOlapStatement;
import org.olap4j.mdx.CubeNode;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.ParseTreeNode;
import org.olap4j.mdx.SelectNode;
import org.olap4j.mdx.parser.MdxParser;
import org.olap4j.mdx.parser.MdxParserFactory;
import org.olap4j.mdx.parser.MdxValidator;
import org.olap4j.mdx.parser.impl.DefaultMdxParserImpl;
import org.olap4j.metadata.Catalog;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Database;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.NamedList;
import org.olap4j.metadata.Schema;

/** Target of the OlapConnection proxy. */
class OlapConnectionImpl {

    final OlapModel model;
    final String url;
    final OlapConnection proxy;
    private boolean closed;
    private Locale locale = Locale.getDefault();
    private String roleName;

    OlapConnectionImpl(String url, OlapModel model) {
        this.url = url;
        this.model = model;
        this.proxy = Jdbc.proxy(OlapConnection.class, this);
    }

    /** The schema of a catalog (one per catalog). */
    static Schema schemaOf(OlapModel model) {
        synchronized (model) {
            if (model.schema == null) {
                model.schema = new SchemaImpl(model);
            }
            return model.schema;
        }
    }

    MdxEvaluator evaluator(SelectNode select) throws OlapException {
        ParseTreeNode from = select.getFrom();
        String cubeName = from instanceof CubeNode ? ((CubeNode) from).getCube().getName()
            : from instanceof IdentifierNode ? ((IdentifierNode) from).getSegmentList().get(0).getName()
            : String.valueOf(from);
        OlapCube cube = model.cube(cubeName);
        if (cube == null) {
            throw new OlapException("MDX cube '" + cubeName + "' not found");
        }
        return new MdxEvaluator(cube, locale);
    }

    SelectNode parse(String mdx) throws OlapException {
        try {
            return new DefaultMdxParserImpl().parseSelect(mdx);
        } catch (RuntimeException e) {
            throw new OlapException("Failed to parse query: " + e.getMessage(), e);
        }
    }

    CellSet execute(OlapStatement statement, SelectNode select) throws OlapException {
        return new OlapCellSet(statement, evaluator(select), select).proxy;
    }

    // ---- OlapConnection ----

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface == XmlaHandler.XmlaExtra.class) {
            return iface.cast(new OlapXmlaExtra());
        }
        if (iface.isInstance(proxy)) {
            return iface.cast(proxy);
        }
        throw new SQLException("Connection does not wrap " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface == XmlaHandler.XmlaExtra.class || iface.isInstance(proxy);
    }

    public OlapStatement createStatement() {
        return Jdbc.proxy(OlapStatement.class, new StatementImpl());
    }

    public PreparedOlapStatement prepareOlapStatement(String mdx) throws OlapException {
        SelectNode select = parse(mdx);
        evaluator(select).define(select);
        return Jdbc.proxy(PreparedOlapStatement.class, new PreparedImpl(select));
    }

    public MdxParserFactory getParserFactory() {
        return new MdxParserFactory() {
            public MdxParser createMdxParser(OlapConnection connection) {
                return new DefaultMdxParserImpl();
            }

            public MdxValidator createMdxValidator(OlapConnection connection) {
                return new MdxValidator() {
                    // The tree is returned as given, without the type checking and name resolution
                    // an olap4j MdxValidator performs, so a bad name surfaces only when the query
                    // is evaluated.
                    public SelectNode validateSelect(SelectNode selectNode) {
                        return selectNode;
                    }
                };
            }
        };
    }

    public String getCatalog() {
        return model.name;
    }

    public void setCatalog(String catalog) throws OlapException {
        if (!model.name.equals(catalog)) {
            throw new OlapException("No catalog " + catalog);
        }
    }

    public Catalog getOlapCatalog() {
        return schemaOf(model).getCatalog();
    }

    public NamedList<Catalog> getOlapCatalogs() {
        return new OlapModel.NList<Catalog>(Collections.singletonList(getOlapCatalog()));
    }

    public String getSchema() {
        return model.name;
    }

    public void setSchema(String schema) throws OlapException {
        if (!model.name.equals(schema)) {
            throw new OlapException("No schema " + schema);
        }
    }

    public Schema getOlapSchema() {
        return schemaOf(model);
    }

    public NamedList<Schema> getOlapSchemas() {
        return new OlapModel.NList<Schema>(Collections.singletonList(getOlapSchema()));
    }

    public OlapDatabaseMetaData getMetaData() {
        return Jdbc.proxy(OlapDatabaseMetaData.class, new MetaDataImpl());
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        // The role name is only stored, and getAvailableRoleNames is always empty; unlike
        // Mondrian, where a role limits the cubes and members a connection can see, no access rule
        // follows from it.
        this.roleName = roleName;
    }

    public List<String> getAvailableRoleNames() {
        return Collections.emptyList();
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isValid(int timeout) {
        return !closed;
    }

    public boolean getAutoCommit() {
        return true;
    }

    public void setAutoCommit(boolean autoCommit) {
    }

    public boolean isReadOnly() {
        return true;
    }

    public void setReadOnly(boolean readOnly) {
    }

    public int getTransactionIsolation() {
        return Connection.TRANSACTION_NONE;
    }

    public java.sql.SQLWarning getWarnings() {
        return null;
    }

    public void clearWarnings() {
    }

    @Override
    public String toString() {
        return url;
    }

    /** Target of a Statement / OlapStatement proxy. */
    class StatementImpl {
        private boolean closedStatement;
        private int maxRows;
        private int timeout;

        public OlapConnection getConnection() {
            return proxy;
        }

        public CellSet executeOlapQuery(String mdx) throws OlapException {
            return executeOlapQuery(parse(mdx));
        }

        public CellSet executeOlapQuery(SelectNode select) throws OlapException {
            return execute(Jdbc.proxy(OlapStatement.class, this), select);
        }

        /** A DRILLTHROUGH statement gives the fact rows; any other MDX gives a CellSet. */
        public ResultSet executeQuery(String mdx) throws OlapException {
            if (DrillThrough.isDrillThrough(mdx)) {
                try {
                    return DrillThrough.execute(OlapConnectionImpl.this, mdx);
                } catch (RuntimeException e) {
                    throw new OlapException(e.getMessage(), e);
                }
            }
            return executeOlapQuery(mdx);
        }

        public void setMaxRows(int max) {
            maxRows = max;
        }

        public int getMaxRows() {
            return maxRows;
        }

        public void setQueryTimeout(int seconds) {
            timeout = seconds;
        }

        public int getQueryTimeout() {
            return timeout;
        }

        /**
         * Does nothing in this stub, and the stored max-rows and timeout values are never applied
         * to execution, whereas JDBC's cancel aborts a running statement and those settings bound
         * it.
         */
        public void cancel() {
        }

        public void close() {
            closedStatement = true;
        }

        public boolean isClosed() {
            return closedStatement;
        }

        public java.sql.SQLWarning getWarnings() {
            return null;
        }

        public void clearWarnings() {
        }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            Object self = this instanceof PreparedImpl ? Jdbc.proxy(PreparedOlapStatement.class, this)
                : Jdbc.proxy(OlapStatement.class, this);
            if (iface.isInstance(self)) {
                return iface.cast(self);
            }
            throw new SQLException("Statement does not wrap " + iface.getName());
        }

        public boolean isWrapperFor(Class<?> iface) {
            return iface.isAssignableFrom(this instanceof PreparedImpl ? PreparedOlapStatement.class
                : OlapStatement.class);
        }
    }

    /** Target of a PreparedOlapStatement proxy. */
    class PreparedImpl extends StatementImpl {
        private final SelectNode select;

        PreparedImpl(SelectNode select) {
            this.select = select;
        }

        public CellSet executeQuery() throws OlapException {
            return execute(Jdbc.proxy(PreparedOlapStatement.class, this), select);
        }

        public Cube getCube() throws OlapException {
            return evaluator(select).cube;
        }
    }

    /** Target of the OlapDatabaseMetaData proxy. */
    class MetaDataImpl {
        public OlapConnection getConnection() {
            return proxy;
        }

        public OlapConnection getOlapConnection() {
            return proxy;
        }

        public String getURL() {
            return url;
        }

        public String getDatabaseProductName() {
            return "Sample OLAP";
        }

        public String getDriverName() {
            return OlapDriver.class.getName();
        }
    }

    /** The catalog and its single schema. */
    static class SchemaImpl implements Schema, Catalog {
        private final OlapModel model;

        SchemaImpl(OlapModel model) {
            this.model = model;
        }

        OlapModel model() {
            return model;
        }

        public Catalog getCatalog() {
            return this;
        }

        public NamedList<Schema> getSchemas() {
            return new OlapModel.NList<Schema>(Collections.singletonList(this));
        }

        public String getName() {
            return model.name;
        }

        public NamedList<Cube> getCubes() {
            return new OlapModel.NList<Cube>(model.cubes);
        }

        public NamedList<Dimension> getSharedDimensions() {
            // Always an empty list in this stub, even if the schema declares shared dimensions,
            // unlike olap4j, which lists the schema's shared dimensions.
            return new OlapModel.NList<Dimension>();
        }

        public Collection<Locale> getSupportedLocales() {
            return Collections.emptyList();
        }

        public OlapDatabaseMetaData getMetaData() {
            // Both methods throw in this stub, whereas olap4j's Catalog gives the connection's
            // database metadata and the Database that owns the catalog.
            throw new UnsupportedOperationException("Catalog.getMetaData");
        }

        public Database getDatabase() {
            throw new UnsupportedOperationException("Catalog.getDatabase");
        }

        @Override
        public String toString() {
            return model.name;
        }
    }
}
