// Stand-in for the OLAP engine's API: the XML/A handler; here only its interface to engine-specific extras of an olap4j connection.
package mondrian.xmla;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.olap4j.Cell;
import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.MetadataElement;
import org.olap4j.metadata.Property;

public class XmlaHandler {

    private XmlaHandler() {
    }

    /** Engine-specific information beyond the olap4j API, obtained by unwrapping a connection. */
    public interface XmlaExtra {

        /** Drops the cached schema of the connection so it is read again. */
        void flushSchemaCache(OlapConnection connection) throws OlapException;

        /** The key the member sorts by among its siblings, or null. */
        Object getOrderKey(Member member) throws OlapException;

        /** The member's key value; {@code mondrian.rolap.RolapUtil.sqlNullValue} for a null key. */
        Object getMemberKey(Member member) throws OlapException;

        /** Annotations of a cube, dimension, hierarchy, level or member, by name. */
        Map<String, Object> getAnnotationMap(MetadataElement element) throws SQLException;

        boolean isHierarchyParentChild(Hierarchy hierarchy);

        /** The level's own (non-standard) properties. */
        List<Property> getLevelProperties(Level level);

        /** Name of the level key's data type (e.g. String, Numeric, Date), or null if unknown. */
        String getLevelDataType(Level level);

        boolean canDrillThrough(Cell cell);

        /** Number of fact rows behind the cell. */
        int getDrillThroughCount(Cell cell);
    }
}
