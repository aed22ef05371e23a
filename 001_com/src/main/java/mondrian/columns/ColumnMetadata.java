/*
 * Resolves the physical schema, table and column names behind cube levels and measures, and reads
 * column datatypes from JDBC metadata. The name getters look at the level's hierarchy relation,
 * the cube's fact relation or the measure's expression. They return null for the All level, or
 * when that relation or expression is not a plain table or column. readColumnTypes gets a
 * connection through the replaceable connectionProvider, lists columns with queryColumns and folds
 * each JDBC type code into Numeric, Date or String. SQL failures are logged, and the method
 * returns whatever map it has built so far instead of throwing.
 */
package mondrian.columns;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import mondrian.olap.MondrianDef;
import mondrian.rolap.RolapBaseCubeMeasure;
import mondrian.rolap.RolapCube;
import mondrian.rolap.RolapCubeLevel;
import mondrian.spi.Dialect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ColumnMetadata {

    private static Log logger = LogFactory.getLog(ColumnMetadata.class);
    // Replaceable source of JDBC connections for a cube.
    public static ConnectionProvider connectionProvider = ColumnMetadata::openConnection;

    /**
     * Only a single Table relation has a schema to report; a join gives null.
     */
    public static String getLevelSchema(RolapCubeLevel level) {
        if (!level.isAll()) {
            MondrianDef.RelationOrJoin relation = level.getHierarchy().getRelation();
            if (relation instanceof MondrianDef.Table) {
                MondrianDef.Table levelTable = (MondrianDef.Table) relation;
                return levelTable.schema;
            }
        }
        return null;
    }

    /**
     * Reads the schema from the cube's fact relation, whereas getMeasureTable reads the table from
     * the measure's column expression.
     */
    public static String getMeasureSchema(RolapBaseCubeMeasure measure) {
        if (!measure.isAll()) {
            MondrianDef.RelationOrJoin fact = measure.getCube().getFact();
            if (fact instanceof MondrianDef.Table) {
                MondrianDef.Table factTable = (MondrianDef.Table) fact;
                return factTable.schema;
            }
        }
        return null;
    }

    public static String getLevelTable(RolapCubeLevel level) {
        if (!level.isAll()) {
            MondrianDef.RelationOrJoin relation = level.getHierarchy().getRelation();
            if (relation instanceof MondrianDef.Table) {
                MondrianDef.Table levelTable = (MondrianDef.Table) relation;
                return levelTable.name;
            }
        }
        return null;
    }

    /**
     * A measure defined by anything other than a plain column expression yields null.
     */
    public static String getMeasureTable(RolapBaseCubeMeasure measure) {
        if (!measure.isAll()) {
            MondrianDef.Expression measureExp = measure.getMondrianDefExpression();
            if (measureExp instanceof MondrianDef.Column) {
                MondrianDef.Column column = (MondrianDef.Column) measureExp;
                return column.table;
            }
        }
        return null;
    }

    public static String getLevelColumn(RolapCubeLevel level) {
        if (!level.isAll()) {
            // A level with no star key column yields null here instead of throwing.
            MondrianDef.Expression levelExp = level.getStarKeyColumn() != null ? level.getStarKeyColumn().getExpression() : null;
            if (levelExp != null && levelExp instanceof MondrianDef.Column) {
                MondrianDef.Column column = (MondrianDef.Column) levelExp;
                return column.name;
            }
        }
        return null;
    }

    public static String getMeasureColumn(RolapBaseCubeMeasure measure) {
        if (!measure.isAll()) {
            MondrianDef.Expression measureExp = measure.getMondrianDefExpression();
            if (measureExp instanceof MondrianDef.Column) {
                MondrianDef.Column column = (MondrianDef.Column) measureExp;
                return column.name;
            }
        }
        return null;
    }

    public static Map<String, Dialect.Datatype> readColumnTypes(RolapCube cube, String schemaName, String tableName) {

        final Map<String, Dialect.Datatype> result = new HashMap<String, Dialect.Datatype>();

        // Try-with-resources skips closing a null resource, so a provider returning null simply
        // produces an empty map.
        try (Connection conn = connectionProvider.get(cube)) {
            if (conn == null) {
                return result;
            }

            // A null column pattern lists every column of the table, and a null schemaName does
            // not narrow the search by schema.
            try (ResultSet columns = queryColumns(conn, schemaName, tableName, null)) {
                while (columns.next()) {
                    String name = columns.getString("COLUMN_NAME");
                    int dataType = columns.getInt("DATA_TYPE");
                    // If several schemas hold a matching table, a repeated column name keeps the
                    // type from the last row read.
                    result.put(name, toDatatype(dataType));
                }
            }

        } catch (SQLException e) {
            logger.warn("Unable to read column data types for cube: " + cube.getName()
                    + ", schema: " + schemaName
                    + ", table: " + tableName
                    + e.getMessage());
        }
        // After an exception partway through the rows, the map holds only the columns read before
        // the failure.
        return result;
    }

    /**
     * Each call takes a new connection from the schema's internal DataSource, and the caller must
     * close it, as readColumnTypes does.
     */
    static Connection openConnection(RolapCube cube) throws SQLException {
        final mondrian.olap.Connection internalConnection = cube.getSchema().getInternalConnection();
        DataSource dataSource = internalConnection.getDataSource();
        return dataSource.getConnection();
    }

    static ResultSet queryColumns(Connection conn, String schemaName, String table, String column) throws SQLException {
        // A null catalog means the catalog is not used to narrow the search.
        return conn.getMetaData().getColumns(null, schemaName, table, column);
    }

    // Maps a java.sql.Types code to a Mondrian datatype.
    private static Dialect.Datatype toDatatype(int jdbcDataType) {
        // Integer and floating types alike map to Numeric, and both zoned and plain times map to
        // Date.
        switch (jdbcDataType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return Dialect.Datatype.Numeric;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIME_WITH_TIMEZONE:
                return Dialect.Datatype.Date;
            // Any code not listed above, such as BOOLEAN, is treated as String.
            default:
                return Dialect.Datatype.String;
        }
    }


    /**
     * Returns the cube's fact table, not the level's own dimension table; a missing cube or fact
     * gives null.
     */
    public static String getLevelFactTable(RolapCubeLevel level) {
        if (!level.isAll()) {
            RolapCube cube = level.getCube();
            if (cube != null && cube.getFact() != null) {
                MondrianDef.RelationOrJoin fact = cube.getFact();
                if (fact instanceof MondrianDef.Table) {
                    return ((MondrianDef.Table) fact).name;
                }
            }
        }
        return null;
    }

    /**
     * A single-method interface, so a method reference such as ColumnMetadata::openConnection fits
     * it, and any SQLException it throws is logged by readColumnTypes.
     */
    public interface ConnectionProvider {
        Connection get(RolapCube rolapCube) throws SQLException;
    }
}
