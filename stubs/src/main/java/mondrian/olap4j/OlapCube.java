// Stand-in for the OLAP engine: a cube with its dimensions, hierarchies and levels, built from the schema and fact rows.
package mondrian.olap4j;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mondrian.olap.MondrianDef;
import mondrian.rolap.RolapAggregator;
import mondrian.rolap.RolapBaseCubeMeasure;
import mondrian.rolap.RolapConnection;
import mondrian.rolap.RolapCube;
import mondrian.rolap.RolapCubeLevel;
import mondrian.rolap.RolapHierarchy;
import mondrian.rolap.RolapSchema;
import mondrian.rolap.RolapStar;

import org.olap4j.OlapException;
import org.olap4j.OlapWrapper;
import org.olap4j.mdx.IdentifierSegment;
import org.olap4j.mdx.parser.impl.DefaultMdxParserImpl;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Measure;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.NamedList;
import org.olap4j.metadata.NamedSet;
import org.olap4j.metadata.Property;
import org.olap4j.metadata.Schema;
import org.w3c.dom.Element;

public class OlapCube implements Cube, OlapWrapper {

    final OlapModel model;
    private final String name;
    private final String description;
    final String table;
    final String[] header;
    final int[] columnTypes;
    final List<Object[]> rows = new ArrayList<Object[]>();
    final List<String[]> rawRows;
    final OlapModel.NList<Dimension> dimensions = new OlapModel.NList<Dimension>();
    final OlapModel.NList<Hierarchy> hierarchies = new OlapModel.NList<Hierarchy>();
    final List<Measure> measures = new ArrayList<Measure>();
    /** leaf[row][hierarchy ordinal]: the deepest member a fact row belongs to (null for Measures). */
    OlapMember[][] leaf;
    private RolapCube rolapCube;

    OlapCube(OlapModel model, Element e, List<String[]> csv) throws OlapException {
        this.model = model;
        this.name = e.getAttribute("name");
        this.description = OlapModel.attr(e, "description");
        this.table = OlapModel.attr(e, "table");
        this.header = csv.get(0);
        this.rawRows = csv.subList(1, csv.size());
        this.columnTypes = new int[header.length];
        for (int i = 0; i < header.length; i++) {
            columnTypes[i] = OlapModel.columnType(rawRows, i);
        }
        for (String[] raw : rawRows) {
            Object[] row = new Object[header.length];
            for (int i = 0; i < header.length; i++) {
                row[i] = OlapModel.typed(raw[i], columnTypes[i]);
            }
            rows.add(row);
        }
        // The Measures dimension comes first, as hierarchy ordinal 0.
        Dim measuresDim = new Dim(this, "Measures", Dimension.Type.MEASURE);
        Hier mh = new Hier(measuresDim, false);
        Lvl ml = new Lvl(mh, "MeasuresLevel", Level.Type.REGULAR, -1, -1);
        for (Element d : OlapModel.children(e, "Dimension")) {
            Dim dim = new Dim(this, d.getAttribute("name"),
                "TimeDimension".equals(d.getAttribute("type")) ? Dimension.Type.TIME : Dimension.Type.OTHER);
            Hier h = new Hier(dim, true);
            for (Element l : OlapModel.children(d, "Level")) {
                String lt = OlapModel.attr(l, "levelType");
                Lvl lvl = new Lvl(h, l.getAttribute("name"), lt == null ? Level.Type.REGULAR : levelType(lt),
                    column(l.getAttribute("column")),
                    OlapModel.attr(l, "ordinalColumn") == null ? -1 : column(l.getAttribute("ordinalColumn")));
                for (Element a : OlapModel.children(l, "Annotation")) {
                    lvl.annotations.put(a.getAttribute("name"), a.getAttribute("value"));
                }
            }
        }
        for (Element m : OlapModel.children(e, "Measure")) {
            ml.members.add(new OlapMember.Stored(ml, m.getAttribute("name"), m.getAttribute("aggregator"),
                column(m.getAttribute("column")), OlapModel.attr(m, "formatString"), ml.members.size()));
        }
        DefaultMdxParserImpl parser = new DefaultMdxParserImpl();
        for (Element m : OlapModel.children(e, "CalculatedMember")) {
            Lvl level = m.getAttribute("dimension").equals("Measures") ? ml
                : ((Hier) hierarchies.get(m.getAttribute("dimension"))).level(0);
            String cmName = m.getAttribute("name");
            OlapMember cm = OlapMember.calculated(level, null, cmName, level.hier.getUniqueName() + ".[" + cmName + "]",
                parser.parseExpression(m.getAttribute("formula")));
            cm.inQuery = false;
            cm.ordinal = level.members.size();
            cm.formatString = OlapModel.attr(m, "formatString");
            level.members.add(cm);
        }
        for (Member m : ml.members) {
            measures.add((Measure) m);
        }
        buildMembers();
    }

    private static Level.Type levelType(String schemaName) {
        switch (schemaName) {
            case "TimeYears": return Level.Type.TIME_YEARS;
            case "TimeQuarters": return Level.Type.TIME_QUARTERS;
            case "TimeMonths": return Level.Type.TIME_MONTHS;
            case "TimeWeeks": return Level.Type.TIME_WEEKS;
            case "TimeDays": return Level.Type.TIME_DAYS;
            default: return Level.Type.REGULAR;
        }
    }

    int column(String columnName) throws OlapException {
        for (int i = 0; i < header.length; i++) {
            if (header[i].equals(columnName)) {
                return i;
            }
        }
        throw new OlapException("Cube " + name + ": no fact column " + columnName);
    }

    /** Members are the distinct key paths in the fact rows, siblings ordered by their order key. */
    private void buildMembers() {
        leaf = new OlapMember[rows.size()][hierarchies.size()];
        for (int h = 1; h < hierarchies.size(); h++) {
            Hier hier = (Hier) hierarchies.get(h);
            OlapMember all = hier.all;
            for (int r = 0; r < rows.size(); r++) {
                Object[] row = rows.get(r);
                OlapMember m = all;
                for (int d = 1; d < hier.getLevels().size(); d++) {
                    Lvl lvl = hier.level(d);
                    Object key = row[lvl.column];
                    OlapMember child = m.childByKey.get(key);
                    if (child == null) {
                        child = new OlapMember(lvl, m, String.valueOf(key), key,
                            lvl.ordinalColumn >= 0 ? row[lvl.ordinalColumn] : key, 0);
                        m.childByKey.put(key, child);
                        m.children.add(child);
                    }
                    m = child;
                }
                leaf[r][h] = m;
            }
            int[] ordinal = {0};
            number(all, ordinal);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void number(OlapMember m, int[] ordinal) {
        m.ordinal = ordinal[0]++;
        ((Lvl) m.getLevel()).members.add(m);
        Collections.sort(m.children, (a, b) -> compareKeys(a.orderKey, b.orderKey));
        for (OlapMember c : m.children) {
            number(c, ordinal);
        }
    }

    /** Numbers compare by value, equal types naturally, anything else by text; null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareKeys(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    Hier hierarchy(int ordinal) {
        return (Hier) hierarchies.get(ordinal);
    }

    /** Looks up a dimension, hierarchy, level or member by its name segments; null if there is none. */
    Object lookup(List<IdentifierSegment> segments) {
        Object found = null;
        for (IdentifierSegment seg : segments) {
            found = found == null ? lookupRoot(seg) : lookupChild(found, seg);
            if (found == null) {
                return null;
            }
        }
        return found;
    }

    private Object lookupRoot(IdentifierSegment seg) {
        for (Hierarchy h : hierarchies) {
            if (matches(h.getName(), seg)) {
                return h;
            }
        }
        return null;
    }

    static boolean matches(String name, IdentifierSegment seg) {
        return seg.getName() != null && name.equalsIgnoreCase(seg.getName());
    }

    static boolean matchesKey(OlapMember m, IdentifierSegment seg) {
        if (seg.getKeyParts() != null) {
            // A key segment matches on its first key part only in this stub, whereas Mondrian
            // compares every part of a composite key such as &[a]&[b].
            return m.key != null && String.valueOf(m.key).equals(seg.getKeyParts().get(0).getName());
        }
        return matches(m.getName(), seg);
    }

    private Object lookupChild(Object parent, IdentifierSegment seg) {
        if (parent instanceof Hier) {
            Hier h = (Hier) parent;
            for (Level l : h.getLevels()) {
                if (matches(l.getName(), seg)) {
                    return l;
                }
            }
            if (h.all != null && matchesKey(h.all, seg)) {
                return h.all;
            }
            List<OlapMember> roots = h.all != null ? h.all.children : h.level(0).members;
            for (OlapMember m : roots) {
                if (matchesKey(m, seg)) {
                    return m;
                }
            }
        } else if (parent instanceof Lvl) {
            for (OlapMember m : ((Lvl) parent).members) {
                if (matchesKey(m, seg)) {
                    return m;
                }
            }
        } else if (parent instanceof OlapMember) {
            for (OlapMember m : ((OlapMember) parent).children) {
                if (matchesKey(m, seg)) {
                    return m;
                }
            }
        }
        return null;
    }

    // ---- Cube ----

    @Override
    public Schema getSchema() {
        return OlapConnectionImpl.schemaOf(model);
    }

    @Override
    public NamedList<Dimension> getDimensions() {
        return dimensions;
    }

    @Override
    public NamedList<Hierarchy> getHierarchies() {
        return hierarchies;
    }

    @Override
    public List<Measure> getMeasures() {
        return measures;
    }

    @Override
    public NamedList<NamedSet> getSets() {
        // No named sets are ever returned in this stub, whereas Mondrian's cube lists the named
        // sets its schema defines.
        return new OlapModel.NList<NamedSet>();
    }

    @Override
    public Collection<Locale> getSupportedLocales() {
        // Always empty in this stub, whereas Mondrian lists the locales for which the schema has
        // captions.
        return Collections.emptyList();
    }

    @Override
    public Member lookupMember(List<IdentifierSegment> nameParts) throws OlapException {
        Object o = lookup(nameParts);
        return o instanceof Member ? (Member) o : null;
    }

    @Override
    public List<Member> lookupMembers(Set<Member.TreeOp> treeOps, List<IdentifierSegment> nameParts)
        throws OlapException {
        OlapMember m = (OlapMember) lookupMember(nameParts);
        List<Member> result = new ArrayList<Member>();
        if (m == null) {
            return result;
        }
        if (treeOps.contains(Member.TreeOp.ANCESTORS)) {
            List<Member> anc = new ArrayList<Member>(m.getAncestorMembers());
            Collections.reverse(anc);
            result.addAll(anc);
        }
        if (treeOps.contains(Member.TreeOp.PARENT) && m.getParentMember() != null) {
            result.add(m.getParentMember());
        }
        if (treeOps.contains(Member.TreeOp.SIBLINGS)) {
            List<OlapMember> sibs = m.parent != null ? m.parent.children : ((Lvl) m.getLevel()).members;
            for (OlapMember s : sibs) {
                if (s != m) {
                    result.add(s);
                }
            }
        }
        if (treeOps.contains(Member.TreeOp.SELF)) {
            result.add(m);
        }
        if (treeOps.contains(Member.TreeOp.CHILDREN)) {
            result.addAll(m.children);
        }
        if (treeOps.contains(Member.TreeOp.DESCENDANTS)) {
            addDescendants(m, result);
        }
        return result;
    }

    private static void addDescendants(OlapMember m, List<Member> out) {
        for (OlapMember c : m.children) {
            out.add(c);
            addDescendants(c, out);
        }
    }

    @Override
    public boolean isDrillThroughEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUniqueName() {
        return "[" + name + "]";
    }

    @Override
    public String getCaption() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface == RolapCube.class) {
            return iface.cast(rolap());
        }
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Cube does not wrap " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface == RolapCube.class || iface.isInstance(this);
    }

    @Override
    public String toString() {
        return getUniqueName();
    }

    /** The engine-API view of this cube (schema with its JDBC data source, fact table, levels, measures). */
    synchronized RolapCube rolap() {
        if (rolapCube == null) {
            final Jdbc.CsvSource dataSource = new Jdbc.CsvSource(this);
            RolapConnection internal = new RolapConnection(dataSource);
            RolapSchema schema = new RolapSchema(model.resource, model.name, internal);
            MondrianDef.Table fact = new MondrianDef.Table(null, table);
            rolapCube = new RolapCube(schema, name, fact);
            for (int h = 0; h < hierarchies.size(); h++) {
                RolapHierarchy rolapHierarchy = new RolapHierarchy(rolapCube, fact);
                for (Level l : hierarchy(h).getLevels()) {
                    Lvl lvl = (Lvl) l;
                    lvl.rolap = new RolapCubeLevel(rolapHierarchy, lvl.type == Level.Type.ALL,
                        lvl.column < 0 ? null : new RolapStar.Column(new MondrianDef.Column(table, header[lvl.column])));
                }
            }
            for (Measure m : measures) {
                if (m instanceof OlapMember.Stored) {
                    OlapMember.Stored s = (OlapMember.Stored) m;
                    s.rolap = new RolapBaseCubeMeasure(rolapCube, s.getName(), RolapAggregator.forName(s.aggregatorName),
                        new MondrianDef.Column(table, header[s.column]));
                }
            }
        }
        return rolapCube;
    }

    // ---- Dimension ----

    static class Dim implements Dimension {
        final OlapCube cube;
        private final String name;
        private final Type type;
        final OlapModel.NList<Hierarchy> hierarchies = new OlapModel.NList<Hierarchy>();

        Dim(OlapCube cube, String name, Type type) {
            this.cube = cube;
            this.name = name;
            this.type = type;
            cube.dimensions.add(this);
        }

        public NamedList<Hierarchy> getHierarchies() {
            return hierarchies;
        }

        public Type getDimensionType() {
            return type;
        }

        public Hierarchy getDefaultHierarchy() {
            return hierarchies.get(0);
        }

        public String getName() {
            return name;
        }

        public String getUniqueName() {
            return "[" + name + "]";
        }

        public String getCaption() {
            return name;
        }

        public String getDescription() {
            // Always null in this stub, as for hierarchies and levels, even when the schema
            // element carries a description, and isVisible is always true even when the schema
            // marks the element as hidden; Mondrian takes both from the schema.
            return null;
        }

        public boolean isVisible() {
            return true;
        }

        @Override
        public String toString() {
            return getUniqueName();
        }
    }

    // ---- Hierarchy ----

    static class Hier implements Hierarchy {
        final Dim dim;
        final int ordinal;
        final OlapModel.NList<Level> levels = new OlapModel.NList<Level>();
        /** The All member, or null for Measures. */
        final OlapMember all;

        Hier(Dim dim, boolean hasAll) {
            this.dim = dim;
            this.ordinal = dim.cube.hierarchies.size();
            dim.hierarchies.add(this);
            dim.cube.hierarchies.add(this);
            if (hasAll) {
                Lvl allLevel = new Lvl(this, "(All)", Level.Type.ALL, -1, -1);
                all = new OlapMember(allLevel, null, "All " + dim.getName() + "s", null, null, 0);
            } else {
                all = null;
            }
        }

        Lvl level(int depth) {
            return (Lvl) levels.get(depth);
        }

        /** The default member: the All member, or the first measure. */
        OlapMember defaultMember() {
            return all != null ? all : level(0).members.get(0);
        }

        public Dimension getDimension() {
            return dim;
        }

        public NamedList<Level> getLevels() {
            return levels;
        }

        public boolean hasAll() {
            return all != null;
        }

        public Member getDefaultMember() {
            return defaultMember();
        }

        public NamedList<Member> getRootMembers() {
            return new OlapModel.NList<Member>(all != null ? Collections.singletonList(all) : level(0).members);
        }

        public String getName() {
            return dim.getName();
        }

        public String getUniqueName() {
            return dim.getUniqueName();
        }

        public String getCaption() {
            return dim.getCaption();
        }

        public String getDescription() {
            return null;
        }

        public boolean isVisible() {
            return true;
        }

        @Override
        public String toString() {
            return getUniqueName();
        }
    }

    // ---- Level ----

    static class Lvl implements Level, OlapWrapper {
        final Hier hier;
        private final String name;
        final Type type;
        final int depth;
        /** Fact column of the key, and of the order key (-1 if none). */
        final int column;
        final int ordinalColumn;
        final List<OlapMember> members = new ArrayList<OlapMember>();
        /** Annotations of the level in the schema (name to value). */
        final java.util.Map<String, Object> annotations = new java.util.HashMap<String, Object>();
        RolapCubeLevel rolap;

        Lvl(Hier hier, String name, Type type, int column, int ordinalColumn) {
            this.hier = hier;
            this.name = name;
            this.type = type;
            this.column = column;
            this.ordinalColumn = ordinalColumn;
            this.depth = hier.levels.size();
            hier.levels.add(this);
        }

        Lvl childLevel() {
            return depth + 1 < hier.levels.size() ? hier.level(depth + 1) : null;
        }

        public int getDepth() {
            return depth;
        }

        public Hierarchy getHierarchy() {
            return hier;
        }

        public Dimension getDimension() {
            return hier.dim;
        }

        public Type getLevelType() {
            return type;
        }

        public boolean isCalculated() {
            return false;
        }

        public NamedList<Property> getProperties() {
            return OlapMember.STANDARD_PROPERTIES;
        }

        public List<Member> getMembers() {
            return new ArrayList<Member>(members);
        }

        public int getCardinality() {
            return members.size();
        }

        public String getName() {
            return name;
        }

        public String getUniqueName() {
            return hier.getUniqueName() + ".[" + name + "]";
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

        /** SQL type of the key column (Types.VARCHAR when there is none). */
        int keyType() {
            return column < 0 ? Types.VARCHAR : hier.dim.cube.columnTypes[column];
        }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            if (iface == RolapCubeLevel.class) {
                hier.dim.cube.rolap();
                return iface.cast(rolap);
            }
            if (iface.isInstance(this)) {
                return iface.cast(this);
            }
            throw new SQLException("Level does not wrap " + iface.getName());
        }

        public boolean isWrapperFor(Class<?> iface) {
            return iface == RolapCubeLevel.class || iface.isInstance(this);
        }

        @Override
        public String toString() {
            return getUniqueName();
        }
    }

}
