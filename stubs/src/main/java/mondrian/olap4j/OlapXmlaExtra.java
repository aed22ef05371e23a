// Stand-in for the OLAP engine: engine-specific extras of its olap4j connection (keys, cache flush, drill-through counts).
package mondrian.olap4j;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mondrian.rolap.RolapUtil;
import mondrian.xmla.XmlaHandler;

import org.olap4j.Cell;
import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.MetadataElement;
import org.olap4j.metadata.Property;

class OlapXmlaExtra implements XmlaHandler.XmlaExtra {

    /** Drops the cached catalog, so the next connection reads the schema and fact rows again. */
    public void flushSchemaCache(OlapConnection connection) throws OlapException {
        try {
            OlapModel.flush(((OlapConnectionImpl.SchemaImpl) connection.getOlapSchema()).model().resource);
        } catch (ClassCastException e) {
            throw new OlapException("Not a connection of this engine", e);
        }
    }

    public Object getOrderKey(Member member) throws OlapException {
        OlapMember m = own(member);
        return m.orderKey != null ? m.orderKey : m.key != null ? m.key : m.getName();
    }

    public Object getMemberKey(Member member) throws OlapException {
        OlapMember m = own(member);
        if (m.isAll() || m.isCalculated() || m.isMeasure()) {
            return m.getName();
        }
        return m.key == null ? RolapUtil.sqlNullValue : m.key;
    }

    private static OlapMember own(Member member) throws OlapException {
        if (member instanceof OlapMember) {
            return (OlapMember) member;
        }
        throw new OlapException("Not a member of this engine: " + member);
    }

    /** The schema's annotations of a level; other elements have none. */
    public Map<String, Object> getAnnotationMap(MetadataElement element) throws SQLException {
        // Mondrian also returns annotations of cubes, dimensions, hierarchies and members; this
        // stub gives them none.
        return element instanceof OlapCube.Lvl ? ((OlapCube.Lvl) element).annotations
            : Collections.<String, Object>emptyMap();
    }

    public boolean isHierarchyParentChild(Hierarchy hierarchy) {
        // Always false in this stub, unlike Mondrian, which reports parent-child hierarchies as
        // such.
        return false;
    }

    /** Levels have no properties beyond the standard ones. */
    public List<Property> getLevelProperties(Level level) {
        // Always empty here, unlike Mondrian, which returns the level's own defined properties.
        return new ArrayList<Property>();
    }

    public String getLevelDataType(Level level) {
        if (!(level instanceof OlapCube.Lvl) || ((OlapCube.Lvl) level).column < 0) {
            return null;
        }
        int type = ((OlapCube.Lvl) level).keyType();
        return type == Types.INTEGER || type == Types.DOUBLE ? "Numeric" : "String";
    }

    public boolean canDrillThrough(Cell cell) {
        return getDrillThroughCount(cell) > 0;
    }

    public int getDrillThroughCount(Cell cell) {
        return cell instanceof OlapCellSet.CellImpl ? ((OlapCellSet.CellImpl) cell).drillRows().size() : -1;
    }
}
