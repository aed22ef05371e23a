// Stand-in for the OLAP engine: the result of an MDX query (axes, positions, cells with values and formatted values).
package mondrian.olap4j;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.olap4j.AllocationPolicy;
import org.olap4j.Axis;
import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.CellSetAxisMetaData;
import org.olap4j.CellSetMetaData;
import org.olap4j.OlapException;
import org.olap4j.OlapStatement;
import org.olap4j.Position;
import org.olap4j.mdx.AxisNode;
import org.olap4j.mdx.SelectNode;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.NamedList;
import org.olap4j.metadata.Property;

/** Target of a CellSet proxy. Cells are computed when the query runs; empty positions of NON EMPTY axes are dropped. */
class OlapCellSet {

    final MdxEvaluator evaluator;
    final CellSet proxy;
    private final OlapStatement statement;
    final List<CellSetAxis> axes = new ArrayList<CellSetAxis>();
    private final AxisImpl filterAxis;
    private final int[] sizes;
    private final Object[] values;
    private final String[] formats;
    private boolean closed;

    OlapCellSet(OlapStatement statement, MdxEvaluator evaluator, SelectNode select) throws OlapException {
        this.statement = statement;
        this.evaluator = evaluator;
        this.proxy = Jdbc.proxy(CellSet.class, this);
        List<MdxEvaluator.MSet> sets = evaluator.prepare(select);
        try {
            for (int pass = 0; pass < 2; pass++) {
                // First pass: all cells; then drop empty positions of NON EMPTY axes and compute again.
                if (pass == 1) {
                    boolean changed = false;
                    for (int k = 0; k < sets.size(); k++) {
                        if (select.getAxisList().get(k).isNonEmpty()) {
                            sets.set(k, dropEmpty(sets, k));
                            changed = true;
                        }
                    }
                    if (!changed) {
                        break;
                    }
                }
                axes.clear();
                for (int k = 0; k < sets.size(); k++) {
                    AxisNode node = select.getAxisList().get(k);
                    axes.add(new AxisImpl(node.getAxis(), sets.get(k)));
                }
            }
        } catch (MdxEvaluator.MdxError e) {
            throw new OlapException(e.getMessage(), e);
        }
        sizes = new int[axes.size()];
        int count = 1;
        for (int k = 0; k < sizes.length; k++) {
            sizes[k] = axes.get(k).getPositionCount();
            count *= sizes[k];
        }
        values = new Object[count];
        formats = new String[count];
        try {
            for (int i = 0; i < count; i++) {
                MdxEvaluator.Ctx c = context(i);
                values[i] = evaluator.cellValue(c);
                formats[i] = evaluator.formatString(c);
            }
        } catch (MdxEvaluator.MdxError e) {
            throw new OlapException(e.getMessage(), e);
        }
        filterAxis = new AxisImpl(Axis.FILTER, slicerSet());
    }

    private MdxEvaluator.MSet slicerSet() {
        MdxEvaluator.MSet s = new MdxEvaluator.MSet();
        List<OlapMember> tuple = new ArrayList<OlapMember>();
        for (OlapMember m : evaluator.base.cur) {
            if (m.isAll() || m == m.hier().defaultMember()) {
                continue;
            }
            tuple.add(m);
        }
        s.add(tuple.toArray(new OlapMember[0]));
        return s;
    }

    private MdxEvaluator.MSet dropEmpty(List<MdxEvaluator.MSet> sets, int axis) {
        MdxEvaluator.MSet kept = new MdxEvaluator.MSet();
        for (OlapMember[] t : sets.get(axis)) {
            if (anyValue(sets, axis, 0, evaluator.base.with(t))) {
                kept.add(t);
            }
        }
        return kept;
    }

    private boolean anyValue(List<MdxEvaluator.MSet> sets, int skip, int k, MdxEvaluator.Ctx c) {
        if (k == sets.size()) {
            return evaluator.cellValue(c) != null;
        }
        if (k == skip) {
            return anyValue(sets, skip, k + 1, c);
        }
        for (OlapMember[] t : sets.get(k)) {
            if (anyValue(sets, skip, k + 1, c.with(t))) {
                return true;
            }
        }
        return false;
    }

    /** The evaluation context of a cell: the slicer and the members of each axis position. */
    MdxEvaluator.Ctx context(int ordinal) {
        MdxEvaluator.Ctx c = evaluator.base;
        List<Integer> coords = ordinalToCoordinates(ordinal);
        for (int k = 0; k < coords.size(); k++) {
            c = c.with(((PositionImpl) axes.get(k).getPositions().get(coords.get(k))).tuple);
        }
        return c;
    }

    // ---- CellSet ----

    public List<CellSetAxis> getAxes() {
        return axes;
    }

    public CellSetAxis getFilterAxis() {
        return filterAxis;
    }

    public Cell getCell(int ordinal) {
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IndexOutOfBoundsException("Cell ordinal " + ordinal + " out of range 0.." + values.length);
        }
        return new CellImpl(ordinal);
    }

    public Cell getCell(List<Integer> coordinates) {
        return getCell(coordinatesToOrdinal(coordinates));
    }

    public Cell getCell(Position... positions) {
        List<Integer> coords = new ArrayList<Integer>();
        for (Position p : positions) {
            coords.add(p.getOrdinal());
        }
        return getCell(coords);
    }

    public List<Integer> ordinalToCoordinates(int ordinal) {
        List<Integer> coords = new ArrayList<Integer>();
        for (int size : sizes) {
            coords.add(ordinal % size);
            ordinal /= size;
        }
        return coords;
    }

    public int coordinatesToOrdinal(List<Integer> coordinates) {
        if (coordinates.size() != sizes.length) {
            throw new IllegalArgumentException("Expected " + sizes.length + " coordinates, got " + coordinates);
        }
        int ordinal = 0;
        int factor = 1;
        for (int k = 0; k < sizes.length; k++) {
            if (coordinates.get(k) < 0 || coordinates.get(k) >= sizes[k]) {
                throw new IndexOutOfBoundsException("Coordinate " + coordinates.get(k) + " on axis " + k);
            }
            ordinal += coordinates.get(k) * factor;
            factor *= sizes[k];
        }
        return ordinal;
    }

    public OlapStatement getStatement() {
        return statement;
    }

    public CellSetMetaData getMetaData() {
        return Jdbc.proxy(CellSetMetaData.class, new MetaData());
    }

    /**
     * Closing only sets the flag in this stub, so cells and axes stay readable afterwards, whereas
     * a JDBC result set throws SQLException on most calls once it is closed.
     */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(proxy)) {
            return iface.cast(proxy);
        }
        throw new SQLException("CellSet does not wrap " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(proxy);
    }

    @Override
    public String toString() {
        return "CellSet" + Arrays.toString(sizes);
    }

    /** Target of the CellSetMetaData proxy. */
    class MetaData {
        public Cube getCube() {
            return evaluator.cube;
        }

        public NamedList<CellSetAxisMetaData> getAxesMetaData() {
            OlapModel.NList<CellSetAxisMetaData> list = new OlapModel.NList<CellSetAxisMetaData>() {
                private static final long serialVersionUID = 1L;

                @Override
                public String getName(Object element) {
                    return ((CellSetAxisMetaData) element).getAxisOrdinal().name();
                }
            };
            for (CellSetAxis a : axes) {
                list.add(a.getAxisMetaData());
            }
            return list;
        }

        public CellSetAxisMetaData getFilterAxisMetaData() {
            return filterAxis.getAxisMetaData();
        }

        public NamedList<Property> getCellProperties() {
            return new OlapModel.NList<Property>(Arrays.<Property>asList(Property.StandardCellProperty.VALUE,
                Property.StandardCellProperty.FORMATTED_VALUE, Property.StandardCellProperty.FORMAT_STRING,
                Property.StandardCellProperty.CELL_ORDINAL));
        }
    }

    class AxisImpl implements CellSetAxis {
        private final Axis axis;
        private final List<Position> positions = new ArrayList<Position>();
        private final List<Hierarchy> hierarchies = new ArrayList<Hierarchy>();

        AxisImpl(Axis axis, MdxEvaluator.MSet tuples) {
            this.axis = axis;
            for (OlapMember[] t : tuples) {
                positions.add(new PositionImpl(t, positions.size()));
            }
            if (!tuples.isEmpty()) {
                for (OlapMember m : tuples.get(0)) {
                    hierarchies.add(m.getHierarchy());
                }
            }
        }

        public Axis getAxisOrdinal() {
            return axis;
        }

        public CellSet getCellSet() {
            return proxy;
        }

        public CellSetAxisMetaData getAxisMetaData() {
            return new CellSetAxisMetaData() {
                public Axis getAxisOrdinal() {
                    return axis;
                }

                public List<Hierarchy> getHierarchies() {
                    return hierarchies;
                }

                public List<Property> getProperties() {
                    return Collections.emptyList();
                }
            };
        }

        public List<Position> getPositions() {
            return positions;
        }

        public int getPositionCount() {
            return positions.size();
        }

        public ListIterator<Position> iterator() {
            return positions.listIterator();
        }
    }

    static class PositionImpl implements Position {
        final OlapMember[] tuple;
        private final int ordinal;

        PositionImpl(OlapMember[] tuple, int ordinal) {
            this.tuple = tuple;
            this.ordinal = ordinal;
        }

        public List<Member> getMembers() {
            return Collections.unmodifiableList(Arrays.<Member>asList(tuple));
        }

        public int getOrdinal() {
            return ordinal;
        }

        @Override
        public String toString() {
            return Arrays.toString(tuple);
        }
    }

    class CellImpl implements Cell {
        private final int ordinal;

        CellImpl(int ordinal) {
            this.ordinal = ordinal;
        }

        /** Fact rows behind this cell. */
        List<Integer> drillRows() {
            return evaluator.drillRows(context(ordinal));
        }

        public CellSet getCellSet() {
            return proxy;
        }

        public int getOrdinal() {
            return ordinal;
        }

        public List<Integer> getCoordinateList() {
            return ordinalToCoordinates(ordinal);
        }

        public Object getPropertyValue(Property property) {
            switch (property.getName()) {
                case "VALUE": return getValue();
                case "FORMATTED_VALUE": return getFormattedValue();
                case "FORMAT_STRING": return formats[ordinal];
                case "CELL_ORDINAL": return ordinal;
                default: return null;
            }
        }

        public boolean isEmpty() {
            return values[ordinal] == null;
        }

        /**
         * Always false in this stub, and getErrorText always gives null, while olap4j reports a
         * cell whose evaluation failed as an error; here an evaluation error instead makes the
         * constructor throw an OlapException and no cell set is built.
         */
        public boolean isError() {
            return false;
        }

        public boolean isNull() {
            return values[ordinal] == null;
        }

        public double getDoubleValue() throws OlapException {
            Object v = values[ordinal];
            if (v instanceof Number) {
                return ((Number) v).doubleValue();
            }
            throw new OlapException("Cell value is not a number: " + v);
        }

        public String getErrorText() {
            return null;
        }

        public Object getValue() {
            return values[ordinal];
        }

        public String getFormattedValue() {
            return evaluator.format(values[ordinal], formats[ordinal]);
        }

        public ResultSet drillThrough() {
            return DrillThrough.rows(evaluator.cube, drillRows(), null, -1);
        }

        public void setValue(Object value, AllocationPolicy policy, Object... args) {
            // Write-back is not supported by this stub and every call throws, whereas olap4j
            // defines this method as changing the cell's value and spreading it by the given
            // allocation policy.
            throw new UnsupportedOperationException("Cell.setValue");
        }

        @Override
        public String toString() {
            return getFormattedValue();
        }
    }
}
