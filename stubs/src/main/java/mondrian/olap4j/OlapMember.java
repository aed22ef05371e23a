// Stand-in for the OLAP engine: a member (stored, All, measure or calculated) with its standard properties.
package mondrian.olap4j;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mondrian.rolap.RolapBaseCubeMeasure;

import org.olap4j.OlapWrapper;
import org.olap4j.mdx.ParseTreeNode;
import org.olap4j.metadata.Datatype;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Measure;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.NamedList;
import org.olap4j.metadata.Property;

public class OlapMember implements Member, OlapWrapper {

    static final NamedList<Property> STANDARD_PROPERTIES = new OlapModel.NList<Property>(
        Arrays.<Property>asList(Property.StandardMemberProperty.values()));

    final OlapCube.Lvl level;
    final OlapMember parent;
    private final String name;
    final Object key;
    final Object orderKey;
    int ordinal;
    final List<OlapMember> children = new ArrayList<OlapMember>();
    final Map<Object, OlapMember> childByKey = new HashMap<Object, OlapMember>();
    /** Calculated members: the formula, format (string or expression), solve order and unique name. */
    ParseTreeNode formula;
    Object formatString;
    int solveOrder;
    String uniqueName;
    boolean inQuery;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    OlapMember(OlapCube.Lvl level, OlapMember parent, String name, Object key, Object orderKey, int ordinal) {
        this.level = level;
        this.parent = parent;
        this.name = name;
        this.key = key;
        this.orderKey = orderKey;
        this.ordinal = ordinal;
    }

    /** A calculated member defined in a query; a measure when its level is the measures level. */
    static OlapMember calculated(OlapCube.Lvl level, OlapMember parent, String name, String uniqueName,
            ParseTreeNode formula) {
        OlapMember m = level.hier.ordinal == 0 ? new MeasureMember(level, name, -1) : new OlapMember(level, parent,
            name, null, null, -1);
        m.formula = formula;
        m.uniqueName = uniqueName;
        m.inQuery = true;
        return m;
    }

    OlapCube.Hier hier() {
        return level.hier;
    }

    boolean isMeasure() {
        return level.hier.ordinal == 0;
    }

    /** Whether this member is the given member or one of its descendants. */
    boolean isDescendantOrSelf(OlapMember ancestor) {
        for (OlapMember m = this; m != null; m = m.parent) {
            if (m == ancestor) {
                return true;
            }
        }
        return false;
    }

    public NamedList<? extends Member> getChildMembers() {
        return new OlapModel.NList<OlapMember>(children);
    }

    public int getChildMemberCount() {
        return children.size();
    }

    public Member getParentMember() {
        return parent;
    }

    public Level getLevel() {
        return level;
    }

    public Hierarchy getHierarchy() {
        return level.hier;
    }

    public Dimension getDimension() {
        return level.hier.dim;
    }

    public Type getMemberType() {
        if (formula != null) {
            return Type.FORMULA;
        }
        if (level.getLevelType() == Level.Type.ALL) {
            return Type.ALL;
        }
        return isMeasure() ? Type.MEASURE : Type.REGULAR;
    }

    public boolean isAll() {
        return level.getLevelType() == Level.Type.ALL && formula == null;
    }

    public boolean isChildOrEqualTo(Member member) {
        return member instanceof OlapMember && isDescendantOrSelf((OlapMember) member);
    }

    public boolean isCalculated() {
        return formula != null;
    }

    public int getSolveOrder() {
        return solveOrder;
    }

    public ParseTreeNode getExpression() {
        return formula;
    }

    public List<Member> getAncestorMembers() {
        List<Member> list = new ArrayList<Member>();
        for (OlapMember m = parent; m != null; m = m.parent) {
            list.add(m);
        }
        return list;
    }

    public boolean isCalculatedInQuery() {
        return inQuery;
    }

    public Object getPropertyValue(Property property) {
        String p = property.getName();
        if (properties.containsKey(p)) {
            return properties.get(p);
        }
        switch (p) {
            case "CATALOG_NAME":
            case "SCHEMA_NAME":
                return level.hier.dim.cube.model.name;
            case "CUBE_NAME":
                return level.hier.dim.cube.getName();
            case "DIMENSION_UNIQUE_NAME":
                return level.hier.dim.getUniqueName();
            case "HIERARCHY_UNIQUE_NAME":
                return level.hier.getUniqueName();
            case "LEVEL_UNIQUE_NAME":
                return level.getUniqueName();
            case "LEVEL_NUMBER":
            case "DEPTH":
                return level.depth;
            case "MEMBER_ORDINAL":
                return ordinal;
            case "MEMBER_NAME":
                return name;
            case "MEMBER_UNIQUE_NAME":
                return getUniqueName();
            case "MEMBER_TYPE":
                return getMemberType();
            case "MEMBER_CAPTION":
                return getCaption();
            case "CHILDREN_CARDINALITY":
            case "DISPLAY_INFO":
                return children.size();
            case "PARENT_LEVEL":
                return parent == null ? 0 : parent.level.depth;
            case "PARENT_UNIQUE_NAME":
                return parent == null ? null : parent.getUniqueName();
            case "PARENT_COUNT":
                return parent == null ? 0 : 1;
            case "DESCRIPTION":
                return getDescription();
            case "$visible":
                return Boolean.TRUE;
            case "MEMBER_KEY":
            case "KEY":
                return key != null ? key : name;
            case "IS_PLACEHOLDERMEMBER":
            case "IS_DATAMEMBER":
                return Boolean.FALSE;
            case "FORMAT_STRING":
            case "FORMAT_EXP":
            case "FORMAT":
                return formatString instanceof String ? formatString : null;
            case "SOLVE_ORDER":
                return solveOrder;
            case "EXPRESSION":
                return formula == null ? null : formula.toString();
            default:
                return null;
        }
    }

    public String getPropertyFormattedValue(Property property) {
        Object v = getPropertyValue(property);
        return v == null ? null : String.valueOf(v);
    }

    public void setProperty(Property property, Object value) {
        properties.put(property.getName(), value);
    }

    /**
     * Every member here returns the same list of the standard member properties, whereas olap4j
     * providers usually define properties against a level, so a member's list matches its level's
     * list and can include properties defined in the schema.
     */
    public NamedList<Property> getProperties() {
        return STANDARD_PROPERTIES;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /**
     * Fixed at false in this stub, whereas olap4j's Member contract lets a member report itself
     * hidden; isVisible below is likewise fixed at true.
     */
    public boolean isHidden() {
        return false;
    }

    public int getDepth() {
        return level.depth;
    }

    public Member getDataMember() {
        return null;
    }

    public String getName() {
        return name;
    }

    public String getUniqueName() {
        if (uniqueName == null) {
            uniqueName = (parent == null || parent.isAll() ? level.hier.getUniqueName() : parent.getUniqueName())
                + ".[" + name + "]";
        }
        return uniqueName;
    }

    public String getCaption() {
        return name;
    }

    public String getDescription() {
        return null;
    }

    public boolean isVisible() {
        return true;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Member does not wrap " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    @Override
    public String toString() {
        return getUniqueName();
    }

    /** A member of the Measures dimension; calculated unless it is a {@link Stored} measure. */
    static class MeasureMember extends OlapMember implements Measure {

        MeasureMember(OlapCube.Lvl level, String name, int ordinal) {
            super(level, null, name, null, null, ordinal);
        }

        public Aggregator getAggregator() {
            return Aggregator.CALCULATED;
        }

        public Datatype getDatatype() {
            return Datatype.DOUBLE;
        }
    }

    /** A measure aggregating a fact column. */
    static class Stored extends MeasureMember {
        final String aggregatorName;
        final int column;
        RolapBaseCubeMeasure rolap;

        Stored(OlapCube.Lvl level, String name, String aggregator, int column, String formatString, int ordinal) {
            super(level, name, ordinal);
            this.aggregatorName = aggregator == null || aggregator.isEmpty() ? "sum" : aggregator;
            this.column = column;
            this.formatString = formatString;
        }

        @Override
        public Aggregator getAggregator() {
            switch (aggregatorName.toLowerCase()) {
                case "count": return Aggregator.COUNT;
                case "distinct-count": return Aggregator.UNKNOWN;
                case "min": return Aggregator.MIN;
                case "max": return Aggregator.MAX;
                case "avg": return Aggregator.AVG;
                default: return Aggregator.SUM;
            }
        }

        @Override
        public Datatype getDatatype() {
            return level.hier.dim.cube.columnTypes[column] == java.sql.Types.INTEGER ? Datatype.INTEGER
                : Datatype.DOUBLE;
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException {
            if (iface == RolapBaseCubeMeasure.class) {
                level.hier.dim.cube.rolap();
                return iface.cast(rolap);
            }
            return super.unwrap(iface);
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) {
            return iface == RolapBaseCubeMeasure.class || super.isWrapperFor(iface);
        }
    }
}
