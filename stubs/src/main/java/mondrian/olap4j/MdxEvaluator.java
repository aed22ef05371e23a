// Stand-in for the OLAP engine: evaluates a parsed MDX query (sets, members, numbers) over the cube's fact rows.
package mondrian.olap4j;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.olap4j.OlapException;
import org.olap4j.mdx.AxisNode;
import org.olap4j.mdx.CallNode;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.IdentifierSegment;
import org.olap4j.mdx.LiteralNode;
import org.olap4j.mdx.ParseTreeNode;
import org.olap4j.mdx.PropertyValueNode;
import org.olap4j.mdx.Quoting;
import org.olap4j.mdx.SelectNode;
import org.olap4j.mdx.Syntax;
import org.olap4j.mdx.WithMemberNode;
import org.olap4j.mdx.WithSetNode;

/** One query run: its calculated members and named sets, slicer context, axes and cell values. */
class MdxEvaluator {

    /** A set of tuples. */
    static class MSet extends ArrayList<OlapMember[]> {
        private static final long serialVersionUID = 1L;
    }

    /** An unresolved single name, such as BASC, EXCLUDEEMPTY or SELF_AND_AFTER. */
    static class Sym {
        final String name;

        Sym(String name) {
            this.name = name.toUpperCase(Locale.ROOT);
        }
    }

    /** An evaluation context: the current member of each hierarchy and the sets the fact rows must lie in. */
    final class Ctx {
        final OlapMember[] cur;
        final List<MSet> sets;
        final Set<OlapMember> busy;
        final boolean nullMember;

        Ctx(OlapMember[] cur, List<MSet> sets, Set<OlapMember> busy, boolean nullMember) {
            this.cur = cur;
            this.sets = sets;
            this.busy = busy;
            this.nullMember = nullMember;
        }

        Ctx with(OlapMember m) {
            if (m == null) {
                return new Ctx(cur, sets, busy, true);
            }
            OlapMember[] c = cur.clone();
            c[m.hier().ordinal] = m;
            return new Ctx(c, sets, busy, nullMember);
        }

        Ctx with(OlapMember[] tuple) {
            Ctx c = this;
            for (OlapMember m : tuple) {
                c = c.with(m);
            }
            return c;
        }

        Ctx busy(OlapMember m) {
            Set<OlapMember> b = new HashSet<OlapMember>(busy);
            b.add(m);
            return new Ctx(cur, sets, b, nullMember);
        }

        /** Rows must lie in the set; its hierarchies are reset to their default members. */
        Ctx constrain(MSet set) {
            OlapMember[] c = cur.clone();
            for (OlapMember[] t : set) {
                for (OlapMember m : t) {
                    if (!m.isMeasure()) {
                        c[m.hier().ordinal] = m.hier().defaultMember();
                    }
                }
            }
            List<MSet> s = new ArrayList<MSet>(sets);
            s.add(set);
            return new Ctx(c, s, busy, nullMember);
        }
    }

    final OlapCube cube;
    final Locale locale;
    private final Map<String, ParseTreeNode> setDefs = new HashMap<String, ParseTreeNode>();
    private final Map<String, MSet> setValues = new HashMap<String, MSet>();
    private final Set<String> setsInProgress = new HashSet<String>();
    private final Map<String, OlapMember> calcMembers = new HashMap<String, OlapMember>();
    private final List<OlapMember> calcList = new ArrayList<OlapMember>();
    private int depth;
    Ctx base;

    MdxEvaluator(OlapCube cube, Locale locale) {
        this.cube = cube;
        this.locale = locale;
        OlapMember[] cur = new OlapMember[cube.hierarchies.size()];
        for (int h = 0; h < cur.length; h++) {
            cur[h] = cube.hierarchy(h).defaultMember();
        }
        base = new Ctx(cur, new ArrayList<MSet>(), new HashSet<OlapMember>(), false);
        for (org.olap4j.metadata.Measure m : cube.getMeasures()) {
            if (m.isCalculated()) {
                calcMembers.put(norm(m.getUniqueName()), (OlapMember) m);
            }
        }
    }

    // ---------------------------------------------------------------- query

    /** Evaluates the WITH clause and the slicer, then returns each axis' tuples. */
    List<MSet> prepare(SelectNode select) throws OlapException {
        define(select);
        try {
            AxisNode filter = select.getFilterAxis();
            if (filter != null && filter.getExpression() != null) {
                ParseTreeNode where = filter.getExpression();
                while (where instanceof CallNode && ((CallNode) where).getSyntax() == Syntax.Parentheses
                    && ((CallNode) where).getArgList().size() == 1) {
                    where = ((CallNode) where).getArgList().get(0);
                }
                if (where instanceof CallNode && ((CallNode) where).getOperatorName().equalsIgnoreCase("AGGREGATE")
                    && ((CallNode) where).getArgList().size() == 1) {
                    // An aggregated set as slicer: cells aggregate over the set's fact rows.
                    where = ((CallNode) where).getArgList().get(0);
                }
                Object slicer = eval(where, base);
                if (slicer instanceof MSet && ((MSet) slicer).size() == 1) {
                    slicer = ((MSet) slicer).get(0);
                }
                if (slicer instanceof MSet) {
                    base = base.constrain((MSet) slicer);
                } else if (slicer instanceof OlapMember) {
                    base = base.with((OlapMember) slicer);
                } else if (slicer instanceof OlapMember[]) {
                    base = base.with((OlapMember[]) slicer);
                } else if (slicer != null) {
                    throw new OlapException("Slicer must be a member, tuple or set: " + text(where));
                }
            }
            List<MSet> axes = new ArrayList<MSet>();
            for (AxisNode axis : select.getAxisList()) {
                axes.add(toSet(eval(axis.getExpression(), base)));
            }
            return axes;
        } catch (MdxError e) {
            throw new OlapException(e.getMessage(), e);
        }
    }

    /**
     * Registers the WITH clause and checks its formulas: functions must be known, names must start with a known
     * element, and a calculated measure may name no unknown member.
     */
    void define(SelectNode select) throws OlapException {
        try {
            for (ParseTreeNode w : select.getWithList()) {
                if (w instanceof WithSetNode) {
                    WithSetNode ws = (WithSetNode) w;
                    setDefs.put(norm(ws.getIdentifier().getSegmentList()), ws.getExpression());
                } else {
                    defineMember((WithMemberNode) w);
                }
            }
            for (ParseTreeNode w : select.getWithList()) {
                if (w instanceof WithSetNode) {
                    validate(((WithSetNode) w).getExpression(), false);
                } else {
                    WithMemberNode wm = (WithMemberNode) w;
                    validate(wm.getExpression(), calcMembers.get(norm(wm.getIdentifier().getSegmentList())).isMeasure());
                }
            }
        } catch (MdxError e) {
            throw new OlapException(e.getMessage(), e);
        }
    }

    private void defineMember(WithMemberNode w) {
        List<IdentifierSegment> segs = w.getIdentifier().getSegmentList();
        String name = segs.get(segs.size() - 1).getName();
        Object parent = staticLookup(segs.subList(0, segs.size() - 1));
        OlapMember parentMember = null;
        OlapCube.Lvl level;
        if (parent instanceof OlapMember) {
            parentMember = (OlapMember) parent;
            OlapCube.Lvl child = parentMember.level.childLevel();
            level = child != null ? child : parentMember.level;
        } else if (parent instanceof OlapCube.Lvl) {
            level = ((OlapCube.Lvl) parent).hier.level(0);
        } else if (parent instanceof OlapCube.Hier) {
            level = ((OlapCube.Hier) parent).level(0);
        } else {
            throw new MdxError("Calculated member " + w.getIdentifier() + ": unknown parent");
        }
        OlapMember m = OlapMember.calculated(level, parentMember, name, unparse(segs), w.getExpression());
        for (PropertyValueNode p : w.getMemberPropertyList()) {
            if (p.getName().equalsIgnoreCase("SOLVE_ORDER")) {
                m.solveOrder = ((Number) eval(p.getExpression(), base)).intValue();
            } else if (p.getName().equalsIgnoreCase("FORMAT_STRING") || p.getName().equalsIgnoreCase("FORMAT")) {
                m.formatString = p.getExpression() instanceof LiteralNode
                    ? ((LiteralNode) p.getExpression()).getValue() : p.getExpression();
            }
        }
        calcMembers.put(norm(segs), m);
        calcList.add(m);
    }

    private static final Set<String> FUNCTIONS = new HashSet<String>(Arrays.asList("AGGREGATE", "ANCESTOR", "AVG",
        "BOTTOMCOUNT", "CACHEDEXISTS", "COALESCEEMPTY", "COUNT", "CROSSJOIN", "DESCENDANTS", "DISTINCT", "EXCEPT",
        "EXISTS", "FILTER", "GENERATE", "HEAD", "HIERARCHIZE", "IIF", "INSTR", "INTERSECT", "ISEMPTY", "MAX", "MIN",
        "NONEMPTY", "NONEMPTYCROSSJOIN", "ORDER", "PARALLELPERIOD", "RANK", "SUBSET", "SUM", "TAIL", "TOPCOUNT",
        "UNION"));

    /** Checks a formula before use: every function is known and every name starts with a known element. */
    private void validate(ParseTreeNode n, boolean strict) {
        if (n instanceof CallNode) {
            CallNode call = (CallNode) n;
            if (call.getSyntax() == Syntax.Function
                && !FUNCTIONS.contains(call.getOperatorName().toUpperCase(Locale.ROOT))) {
                throw new MdxError("Unsupported function '" + call.getOperatorName() + "'");
            }
            for (ParseTreeNode arg : call.getArgList()) {
                validate(arg, strict);
            }
        } else if (n instanceof IdentifierNode) {
            List<IdentifierSegment> segs = ((IdentifierNode) n).getSegmentList();
            for (int k = segs.size(); k >= 1; k--) {
                String key = norm(segs.subList(0, k));
                if (setDefs.containsKey(key) || calcMembers.containsKey(key) || cube.lookup(segs.subList(0, k)) != null) {
                    if (strict && k < segs.size() && segs.get(k).getQuoting() != Quoting.UNQUOTED) {
                        break;
                    }
                    return;
                }
            }
            if (segs.size() > 1 || segs.get(0).getQuoting() != Quoting.UNQUOTED) {
                throw new MdxError("MDX object '" + unparse(segs) + "' not found in cube '" + cube.getName() + "'");
            }
        }
    }

    // ---------------------------------------------------------------- cells

    /** The value of the cell at the context: the highest-solve-order calculated member, else the fact rows. */
    Object cellValue(Ctx c) {
        if (c.nullMember) {
            return null;
        }
        OlapMember best = null;
        for (OlapMember m : c.cur) {
            if (m.formula != null && !c.busy.contains(m) && (best == null || m.solveOrder > best.solveOrder)) {
                best = m;
            }
        }
        if (best != null) {
            if (++depth > 200) {
                depth = 0;
                throw new MdxError("Infinite recursion evaluating " + best.getUniqueName());
            }
            try {
                Ctx inner = c.busy(best);
                return scalar(eval(best.formula, inner), inner);
            } finally {
                depth--;
            }
        }
        if (!(c.cur[0] instanceof OlapMember.Stored)) {
            return null;
        }
        return aggregate((OlapMember.Stored) c.cur[0], rows(c));
    }

    /** Indexes of the fact rows that lie in the context (calculated members do not restrict). */
    List<Integer> rows(Ctx c) {
        List<Integer> result = new ArrayList<Integer>();
        if (c.nullMember) {
            return result;
        }
        rows:
        for (int r = 0; r < cube.rows.size(); r++) {
            for (int h = 1; h < c.cur.length; h++) {
                OlapMember m = c.cur[h];
                if (m.formula == null && !m.isAll() && !cube.leaf[r][h].isDescendantOrSelf(m)) {
                    continue rows;
                }
            }
            for (MSet set : c.sets) {
                if (!inSet(r, set)) {
                    continue rows;
                }
            }
            result.add(r);
        }
        return result;
    }

    private boolean inSet(int r, MSet set) {
        tuples:
        for (OlapMember[] t : set) {
            for (OlapMember m : t) {
                if (m.formula == null && !m.isAll() && !m.isMeasure()
                    && !cube.leaf[r][m.hier().ordinal].isDescendantOrSelf(m)) {
                    continue tuples;
                }
            }
            return true;
        }
        return false;
    }

    private Object aggregate(OlapMember.Stored measure, List<Integer> rows) {
        List<Double> values = new ArrayList<Double>();
        Set<Object> distinct = new HashSet<Object>();
        for (int r : rows) {
            Object v = cube.rows.get(r)[measure.column];
            if (v != null) {
                distinct.add(v);
                values.add(v instanceof Number ? ((Number) v).doubleValue() : 0d);
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        switch (measure.aggregatorName.toLowerCase(Locale.ROOT)) {
            case "count":
                return (double) values.size();
            case "distinct-count":
                return (double) distinct.size();
            case "min":
                return Collections.min(values);
            case "max":
                return Collections.max(values);
            case "avg":
                return sum(values) / values.size();
            default:
                return sum(values);
        }
    }

    private static double sum(List<Double> values) {
        double s = 0;
        for (double v : values) {
            s += v;
        }
        return s;
    }

    /** The format string of the cell: the highest-solve-order calculated member that has one, else the measure's. */
    String formatString(Ctx c) {
        OlapMember best = null;
        for (OlapMember m : c.cur) {
            if (m.formula != null && m.formatString != null && (best == null || m.solveOrder > best.solveOrder)) {
                best = m;
            }
        }
        Object f = best != null ? best.formatString : c.cur[0].formatString;
        if (f instanceof ParseTreeNode) {
            f = eval((ParseTreeNode) f, c);
        }
        return f == null ? null : String.valueOf(f);
    }

    String format(Object value, String fmt) {
        if (value == null) {
            return "";
        }
        if (!(value instanceof Number)) {
            return String.valueOf(value);
        }
        double d = ((Number) value).doubleValue();
        String pattern = fmt == null ? "" : fmt;
        switch (pattern) {
            case "Currency": pattern = "$#,##0.00"; break;
            case "Percent": pattern = "0.00%"; break;
            case "Fixed": pattern = "0.00"; break;
            case "Standard": pattern = "#,##0.00"; break;
            case "General Number": case "": pattern = "0.##########"; break;
            default:
        }
        String[] sections = pattern.split(";", -1);
        if (d == 0 && sections.length > 2 && !sections[2].isEmpty()) {
            pattern = sections[2];
        } else if (sections.length > 1) {
            pattern = sections[0] + ";" + sections[1];
        }
        try {
            return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale)).format(d);
        } catch (IllegalArgumentException e) {
            return String.valueOf(value);
        }
    }

    /** Fact rows behind a cell: calculated members that aggregate a set stand for the rows of that set. */
    List<Integer> drillRows(Ctx c) {
        for (int h = 1; h < c.cur.length; h++) {
            OlapMember m = c.cur[h];
            if (m.formula != null && !c.busy.contains(m)) {
                Ctx inner = c.busy(m);
                if (m.formula instanceof CallNode && !((CallNode) m.formula).getArgList().isEmpty()
                    && Arrays.asList("AGGREGATE", "SUM", "COUNT", "AVG", "MIN", "MAX")
                        .contains(((CallNode) m.formula).getOperatorName().toUpperCase(Locale.ROOT))) {
                    Set<Integer> union = new LinkedHashSet<Integer>();
                    for (OlapMember[] t : toSet(eval(((CallNode) m.formula).getArgList().get(0), inner))) {
                        union.addAll(drillRows(inner.with(t)));
                    }
                    List<Integer> sorted = new ArrayList<Integer>(union);
                    Collections.sort(sorted);
                    return sorted;
                }
                return drillRows(inner);
            }
        }
        return rows(c);
    }

    // ---------------------------------------------------------------- expressions

    Object eval(ParseTreeNode n, Ctx c) {
        if (n instanceof LiteralNode) {
            Object v = ((LiteralNode) n).getValue();
            return v instanceof BigDecimal ? (Object) ((BigDecimal) v).doubleValue() : v;
        }
        if (n instanceof IdentifierNode) {
            return resolve(((IdentifierNode) n).getSegmentList(), c);
        }
        if (n instanceof CallNode) {
            return call((CallNode) n, c);
        }
        throw new MdxError("Unsupported expression: " + text(n));
    }

    private Object resolve(List<IdentifierSegment> segs, Ctx c) {
        for (int k = segs.size(); k >= 1; k--) {
            Object o = staticLookup(segs.subList(0, k));
            if (o != null) {
                for (IdentifierSegment s : segs.subList(k, segs.size())) {
                    if (s.getQuoting() != Quoting.UNQUOTED) {
                        // An unknown member is ignored: it is the null member, an empty set in braces.
                        return null;
                    }
                    o = property(o, s.getName(), c);
                }
                return o;
            }
        }
        if (segs.size() == 1 && segs.get(0).getQuoting() == Quoting.UNQUOTED) {
            return new Sym(segs.get(0).getName());
        }
        throw new MdxError("MDX object '" + unparse(segs) + "' not found in cube '" + cube.getName() + "'");
    }

    /** A named set, calculated member, or cube element by name. */
    private Object staticLookup(List<IdentifierSegment> segs) {
        if (segs.isEmpty()) {
            return null;
        }
        String key = norm(segs);
        if (setDefs.containsKey(key)) {
            return namedSet(key);
        }
        OlapMember m = calcMembers.get(key);
        if (m != null) {
            return m;
        }
        return cube.lookup(segs);
    }

    private MSet namedSet(String key) {
        MSet value = setValues.get(key);
        if (value == null) {
            if (!setsInProgress.add(key)) {
                throw new MdxError("Named set " + key + " refers to itself");
            }
            value = toSet(eval(setDefs.get(key), base));
            setsInProgress.remove(key);
            setValues.put(key, value);
        }
        MSet copy = new MSet();
        copy.addAll(value);
        return copy;
    }

    /** x.NAME forms: properties and functions written after a dot without arguments. */
    private Object property(Object o, String prop, Ctx c) {
        String p = prop.toUpperCase(Locale.ROOT);
        if (o instanceof OlapCube.Hier) {
            OlapCube.Hier h = (OlapCube.Hier) o;
            switch (p) {
                case "CURRENTMEMBER": return c.cur[h.ordinal];
                case "DEFAULTMEMBER": return h.defaultMember();
                case "MEMBERS": return hierarchyMembers(h, false);
                case "ALLMEMBERS": return hierarchyMembers(h, true);
                case "HIERARCHY": case "DIMENSION": return h;
                case "NAME": return h.getName();
                case "UNIQUENAME": return h.getUniqueName();
                case "CAPTION": return h.getCaption();
                default:
            }
        } else if (o instanceof OlapCube.Lvl) {
            OlapCube.Lvl l = (OlapCube.Lvl) o;
            switch (p) {
                case "MEMBERS": return levelMembers(l, false);
                case "ALLMEMBERS": return levelMembers(l, true);
                case "CURRENTMEMBER": return c.cur[l.hier.ordinal];
                case "DEFAULTMEMBER": return l.hier.defaultMember();
                case "HIERARCHY": case "DIMENSION": return l.hier;
                case "NAME": return l.getName();
                case "UNIQUENAME": return l.getUniqueName();
                case "CAPTION": return l.getCaption();
                case "ORDINAL": return (double) l.depth;
                default:
            }
        } else if (o instanceof OlapMember || (o == null && isMemberProperty(p))) {
            return memberProperty((OlapMember) o, p, c);
        } else if (o instanceof MSet) {
            switch (p) {
                case "COUNT": return (double) ((MSet) o).size();
                default:
            }
        }
        throw new MdxError("Unsupported function or property ." + prop + " on " + describe(o));
    }

    private static boolean isMemberProperty(String p) {
        return Arrays.asList("PARENT", "PREVMEMBER", "NEXTMEMBER", "FIRSTCHILD", "LASTCHILD", "NAME", "CAPTION",
            "UNIQUENAME", "ORDERKEY", "KEY", "MEMBER_CAPTION", "MEMBER_KEY", "CHILDREN").contains(p);
    }

    private Object memberProperty(OlapMember m, String p, Ctx c) {
        if (m == null) {
            return p.equals("CHILDREN") ? new MSet() : null;
        }
        switch (p) {
            case "PARENT": return m.parent;
            case "CHILDREN": return members(m.children);
            case "FIRSTCHILD": return m.children.isEmpty() ? null : m.children.get(0);
            case "LASTCHILD": return m.children.isEmpty() ? null : m.children.get(m.children.size() - 1);
            case "PREVMEMBER": return lag(m, 1);
            case "NEXTMEMBER": return lag(m, -1);
            case "SIBLINGS": return members(m.parent != null ? m.parent.children : m.level.members);
            case "FIRSTSIBLING": return (m.parent != null ? m.parent.children : m.level.members).get(0);
            case "LEVEL": return m.level;
            case "HIERARCHY": case "DIMENSION": return m.hier();
            case "NAME": return m.getName();
            case "CAPTION": case "MEMBER_CAPTION": return m.getCaption();
            case "UNIQUENAME": case "UNIQUE_NAME": return m.getUniqueName();
            case "ORDERKEY": return m.formula != null ? m.getName() : m.orderKey;
            case "KEY": case "MEMBER_KEY": return m.key != null ? m.key : m.getName();
            case "ORDINAL": return (double) m.ordinal;
            case "VALUE": return cellValue(c.with(m));
            case "CURRENTMEMBER": return c.cur[m.hier().ordinal];
            case "DEFAULTMEMBER": return m.hier().defaultMember();
            case "MEMBERS": return hierarchyMembers(m.hier(), false);
            default:
        }
        for (org.olap4j.metadata.Property prop : m.getProperties()) {
            if (prop.getName().equalsIgnoreCase(p)) {
                return m.getPropertyValue(prop);
            }
        }
        throw new MdxError("Unsupported function or property ." + p + " on a member");
    }

    private MSet hierarchyMembers(OlapCube.Hier h, boolean withCalculated) {
        MSet s = new MSet();
        if (h.all == null) {
            return levelMembers(h.level(0), withCalculated);
        }
        addTree(h.all, s);
        if (withCalculated) {
            for (OlapMember m : calcList) {
                if (m.hier() == h) {
                    s.add(new OlapMember[] {m});
                }
            }
        }
        return s;
    }

    private static void addTree(OlapMember m, MSet s) {
        s.add(new OlapMember[] {m});
        for (OlapMember c : m.children) {
            addTree(c, s);
        }
    }

    private MSet levelMembers(OlapCube.Lvl l, boolean withCalculated) {
        MSet s = new MSet();
        for (OlapMember m : l.members) {
            if (m.formula == null || withCalculated) {
                s.add(new OlapMember[] {m});
            }
        }
        if (withCalculated) {
            for (OlapMember m : calcList) {
                if (m.level == l) {
                    s.add(new OlapMember[] {m});
                }
            }
        }
        return s;
    }

    private static MSet members(List<OlapMember> list) {
        MSet s = new MSet();
        for (OlapMember m : list) {
            s.add(new OlapMember[] {m});
        }
        return s;
    }

    /** The member n places before m on its level (after, for negative n), or null. */
    private static OlapMember lag(OlapMember m, int n) {
        List<OlapMember> list = m.level.members;
        int i = list.indexOf(m);
        if (i < 0 || i - n < 0 || i - n >= list.size()) {
            return null;
        }
        return list.get(i - n);
    }

    private Object call(CallNode n, Ctx c) {
        String op = n.getOperatorName().toUpperCase(Locale.ROOT);
        List<ParseTreeNode> a = n.getArgList();
        switch (n.getSyntax()) {
            case Braces: {
                MSet s = new MSet();
                for (ParseTreeNode arg : a) {
                    s.addAll(toSet(eval(arg, c)));
                }
                return s;
            }
            case Parentheses: {
                if (a.size() == 1) {
                    return eval(a.get(0), c);
                }
                List<OlapMember> tuple = new ArrayList<OlapMember>();
                for (ParseTreeNode arg : a) {
                    Object v = eval(arg, c);
                    if (v instanceof OlapMember) {
                        tuple.add((OlapMember) v);
                    } else if (v instanceof OlapMember[]) {
                        tuple.addAll(Arrays.asList((OlapMember[]) v));
                    } else if (v == null) {
                        return null;
                    } else {
                        throw new MdxError("Tuple element is not a member: " + arg);
                    }
                }
                return tuple.toArray(new OlapMember[0]);
            }
            case Property:
                return property(eval(a.get(0), c), n.getOperatorName(), c);
            case Method:
                return method(op, eval(a.get(0), c), a.subList(1, a.size()), c);
            case Infix:
                return infix(op, a, c);
            case Prefix:
                if (op.equals("-")) {
                    Double d = num(eval(a.get(0), c), c);
                    return d == null ? null : -d;
                }
                if (op.equals("NOT")) {
                    return !bool(eval(a.get(0), c), c);
                }
                if (op.equals("+")) {
                    return eval(a.get(0), c);
                }
                break;
            case Postfix:
                if (op.equals("IS NULL")) {
                    Object v = eval(a.get(0), c);
                    return v == null;
                }
                if (op.equals("IS EMPTY")) {
                    return scalar(eval(a.get(0), c), c) == null;
                }
                break;
            case Cast: {
                Object v = scalar(eval(a.get(0), c), c);
                String type = String.valueOf(eval(a.get(1), c) instanceof Sym ? ((Sym) eval(a.get(1), c)).name
                    : ((LiteralNode) a.get(1)).getValue()).toUpperCase(Locale.ROOT);
                if (v == null) {
                    return null;
                }
                if (type.equals("STRING")) {
                    return v instanceof Double ? format(v, "General Number") : String.valueOf(v);
                }
                if (type.equals("BOOLEAN")) {
                    return bool(v, c);
                }
                Double d = num(v, c);
                return type.equals("INTEGER") && d != null ? (double) d.longValue() : d;
            }
            case Case:
                return caseExpr(op, a, c);
            case Function:
            case Internal:
                return function(op, a, c);
            default:
        }
        throw new MdxError("Unsupported function '" + n.getOperatorName() + "' (" + n.getSyntax() + ")");
    }

    private Object caseExpr(String op, List<ParseTreeNode> a, Ctx c) {
        int i = 0;
        Object match = null;
        if (op.equals("_CASEMATCH")) {
            match = scalar(eval(a.get(0), c), c);
            i = 1;
        }
        for (; i + 1 < a.size(); i += 2) {
            boolean hit = op.equals("_CASEMATCH") ? compare(match, scalar(eval(a.get(i), c), c)) == 0
                : bool(eval(a.get(i), c), c);
            if (hit) {
                return eval(a.get(i + 1), c);
            }
        }
        return i < a.size() ? eval(a.get(i), c) : null;
    }

    private Object method(String op, Object target, List<ParseTreeNode> a, Ctx c) {
        switch (op) {
            case "LAG":
            case "LEAD": {
                int n = num(eval(a.get(0), c), c).intValue();
                return target == null ? null : lag((OlapMember) target, op.equals("LAG") ? n : -n);
            }
            case "CALCULATEDCHILD": {
                String name = String.valueOf(eval(a.get(0), c));
                for (OlapMember m : calcList) {
                    if (m.parent == target && m.getName().equals(name)) {
                        return m;
                    }
                }
                throw new MdxError("CalculatedChild: no calculated member '" + name + "' under " + target);
            }
            case "ITEM": {
                Object i = eval(a.get(0), c);
                if (target instanceof MSet) {
                    int idx = num(i, c).intValue();
                    MSet s = (MSet) target;
                    return idx >= 0 && idx < s.size() ? s.get(idx) : null;
                }
                if (target instanceof OlapMember[]) {
                    return ((OlapMember[]) target)[num(i, c).intValue()];
                }
                break;
            }
            case "PROPERTIES":
                return property(target, String.valueOf(eval(a.get(0), c)), c);
            default:
                if (a.isEmpty()) {
                    return property(target, op, c);
                }
        }
        throw new MdxError("Unsupported function '" + op + "'");
    }

    private Object infix(String op, List<ParseTreeNode> a, Ctx c) {
        switch (op) {
            case "AND":
                return bool(eval(a.get(0), c), c) && bool(eval(a.get(1), c), c);
            case "OR":
                return bool(eval(a.get(0), c), c) || bool(eval(a.get(1), c), c);
            case "XOR":
                return bool(eval(a.get(0), c), c) ^ bool(eval(a.get(1), c), c);
            case "IS": {
                Object l = eval(a.get(0), c);
                Object r = eval(a.get(1), c);
                return l == r || (l != null && r != null && l.equals(r));
            }
            case "IN":
            case "NOT IN": {
                Object l = eval(a.get(0), c);
                OlapMember[] t = l instanceof OlapMember ? new OlapMember[] {(OlapMember) l} : (OlapMember[]) l;
                boolean in = false;
                for (OlapMember[] x : toSet(eval(a.get(1), c))) {
                    in |= Arrays.equals(x, t);
                }
                return op.equals("IN") == in;
            }
            case "MATCHES": {
                Object l = scalar(eval(a.get(0), c), c);
                return l != null && Pattern.compile(String.valueOf(scalar(eval(a.get(1), c), c)))
                    .matcher(String.valueOf(l)).matches();
            }
            case ":": {
                OlapMember from = (OlapMember) eval(a.get(0), c);
                OlapMember to = (OlapMember) eval(a.get(1), c);
                MSet s = new MSet();
                if (from == null || to == null || from.level != to.level) {
                    return s;
                }
                List<OlapMember> list = from.level.members;
                int i = list.indexOf(from);
                int j = list.indexOf(to);
                for (int k = Math.min(i, j); k <= Math.max(i, j); k++) {
                    s.add(new OlapMember[] {list.get(k)});
                }
                return s;
            }
            case "||":
                return String.valueOf(scalar(eval(a.get(0), c), c)) + scalar(eval(a.get(1), c), c);
            default:
        }
        Object l = scalar(eval(a.get(0), c), c);
        Object r = scalar(eval(a.get(1), c), c);
        switch (op) {
            case "=": return compare(l, r) == 0;
            case "<>": return compare(l, r) != 0;
            case "<": return compare(l, r) < 0;
            case ">": return compare(l, r) > 0;
            case "<=": return compare(l, r) <= 0;
            case ">=": return compare(l, r) >= 0;
            default:
        }
        Double x = num(l, c);
        Double y = num(r, c);
        switch (op) {
            case "+":
            case "-":
                if (x == null && y == null) {
                    return null;
                }
                return op.equals("+") ? nz(x) + nz(y) : nz(x) - nz(y);
            case "*":
                return x == null || y == null ? null : (Object) (x * y);
            case "/":
                return x == null || y == null || y == 0 ? null : (Object) (x / y);
            default:
        }
        throw new MdxError("Unsupported function '" + op + "'");
    }

    private static double nz(Double d) {
        return d == null ? 0 : d;
    }

    /** Comparison with empty as 0 (numbers) or "" (text). */
    static int compare(Object l, Object r) {
        if (l instanceof Boolean || r instanceof Boolean) {
            return Boolean.compare(Boolean.TRUE.equals(l), Boolean.TRUE.equals(r));
        }
        if (l instanceof Number || r instanceof Number) {
            double x = l == null ? 0 : l instanceof Number ? ((Number) l).doubleValue() : parse(l);
            double y = r == null ? 0 : r instanceof Number ? ((Number) r).doubleValue() : parse(r);
            return Double.compare(x, y);
        }
        return String.valueOf(l == null ? "" : l).compareTo(String.valueOf(r == null ? "" : r));
    }

    private static double parse(Object o) {
        try {
            return Double.parseDouble(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private Object function(String op, List<ParseTreeNode> a, Ctx c) {
        switch (op) {
            case "IIF":
                return bool(eval(a.get(0), c), c) ? eval(a.get(1), c) : eval(a.get(2), c);
            case "ISEMPTY":
                return scalar(eval(a.get(0), c), c) == null;
            case "COALESCEEMPTY":
                for (ParseTreeNode arg : a) {
                    Object v = scalar(eval(arg, c), c);
                    if (v != null) {
                        return v;
                    }
                }
                return null;
            case "CROSSJOIN":
            case "NONEMPTYCROSSJOIN": {
                MSet s = toSet(eval(a.get(0), c));
                for (ParseTreeNode arg : a.subList(1, a.size())) {
                    MSet r = toSet(eval(arg, c));
                    MSet x = new MSet();
                    for (OlapMember[] t : s) {
                        for (OlapMember[] u : r) {
                            OlapMember[] tu = Arrays.copyOf(t, t.length + u.length);
                            System.arraycopy(u, 0, tu, t.length, u.length);
                            x.add(tu);
                        }
                    }
                    s = x;
                }
                return op.equals("CROSSJOIN") ? s : nonEmpty(s, c);
            }
            case "NONEMPTY":
                return nonEmpty(toSet(eval(a.get(0), c)), c);
            case "FILTER": {
                MSet s = new MSet();
                for (OlapMember[] t : toSet(eval(a.get(0), c))) {
                    if (bool(eval(a.get(1), c.with(t)), c.with(t))) {
                        s.add(t);
                    }
                }
                return s;
            }
            case "GENERATE": {
                MSet s = new MSet();
                StringBuilder text = null;
                boolean all = a.size() > 2 && eval(a.get(2), c) instanceof Sym;
                for (OlapMember[] t : toSet(eval(a.get(0), c))) {
                    Object v = eval(a.get(1), c.with(t));
                    if (v instanceof String) {
                        text = text == null ? new StringBuilder() : text.append(a.size() > 2 ? eval(a.get(2), c) : "");
                        text.append(v);
                    } else {
                        s.addAll(toSet(v));
                    }
                }
                return text != null ? text.toString() : all ? s : distinct(s);
            }
            case "EXISTS":
            case "CACHEDEXISTS": {
                MSet s = new MSet();
                MSet filter = toSet(eval(a.get(1), c));
                for (OlapMember[] t : toSet(eval(a.get(0), c))) {
                    for (OlapMember[] f : filter) {
                        if (related(t, f)) {
                            s.add(t);
                            break;
                        }
                    }
                }
                return s;
            }
            case "UNION": {
                MSet s = toSet(eval(a.get(0), c));
                s.addAll(toSet(eval(a.get(1), c)));
                return a.size() > 2 ? s : distinct(s);
            }
            case "EXCEPT": {
                MSet s = new MSet();
                MSet minus = toSet(eval(a.get(1), c));
                for (OlapMember[] t : toSet(eval(a.get(0), c))) {
                    if (!containsTuple(minus, t)) {
                        s.add(t);
                    }
                }
                return s;
            }
            case "INTERSECT": {
                MSet s = new MSet();
                MSet other = toSet(eval(a.get(1), c));
                for (OlapMember[] t : toSet(eval(a.get(0), c))) {
                    if (containsTuple(other, t)) {
                        s.add(t);
                    }
                }
                return distinct(s);
            }
            case "DISTINCT":
                return distinct(toSet(eval(a.get(0), c)));
            case "HEAD":
            case "TAIL": {
                MSet s = toSet(eval(a.get(0), c));
                int n = a.size() > 1 ? num(eval(a.get(1), c), c).intValue() : 1;
                n = Math.max(0, Math.min(n, s.size()));
                MSet r = new MSet();
                r.addAll(op.equals("HEAD") ? s.subList(0, n) : s.subList(s.size() - n, s.size()));
                return r;
            }
            case "SUBSET": {
                MSet s = toSet(eval(a.get(0), c));
                int from = Math.min(num(eval(a.get(1), c), c).intValue(), s.size());
                int n = a.size() > 2 ? num(eval(a.get(2), c), c).intValue() : s.size();
                MSet r = new MSet();
                r.addAll(s.subList(from, Math.min(s.size(), from + n)));
                return r;
            }
            case "ORDER":
                return order(a, c);
            case "TOPCOUNT":
            case "BOTTOMCOUNT": {
                MSet s = toSet(eval(a.get(0), c));
                int n = num(eval(a.get(1), c), c).intValue();
                if (a.size() > 2) {
                    final Map<OlapMember[], Object> keys = new HashMap<OlapMember[], Object>();
                    for (OlapMember[] t : s) {
                        keys.put(t, scalar(eval(a.get(2), c.with(t)), c.with(t)));
                    }
                    final int sign = op.equals("TOPCOUNT") ? -1 : 1;
                    Collections.sort(s, (x, y) -> sign * compareSort(keys.get(x), keys.get(y)));
                }
                MSet r = new MSet();
                r.addAll(s.subList(0, Math.max(0, Math.min(n, s.size()))));
                return r;
            }
            case "HIERARCHIZE": {
                MSet s = toSet(eval(a.get(0), c));
                final boolean post = a.size() > 1;
                Collections.sort(s, (x, y) -> {
                    for (int i = 0; i < Math.min(x.length, y.length); i++) {
                        int d = hierarchyOrder(x[i], y[i], post);
                        if (d != 0) {
                            return d;
                        }
                    }
                    return 0;
                });
                return s;
            }
            case "DESCENDANTS":
                return descendants(a, c);
            case "ANCESTOR": {
                OlapMember m = (OlapMember) eval(a.get(0), c);
                Object to = eval(a.get(1), c);
                if (to instanceof Double) {
                    for (int i = 0; i < (Double) to && m != null; i++) {
                        m = m.parent;
                    }
                    return m;
                }
                OlapCube.Lvl level = (OlapCube.Lvl) to;
                while (m != null && m.level.depth > level.depth) {
                    m = m.parent;
                }
                return m != null && m.level == level ? m : null;
            }
            case "PARALLELPERIOD": {
                OlapMember m = a.size() > 2 ? (OlapMember) eval(a.get(2), c) : null;
                int n = a.size() > 1 ? num(eval(a.get(1), c), c).intValue() : 1;
                OlapCube.Lvl level = (OlapCube.Lvl) eval(a.get(0), c);
                if (m == null) {
                    return null;
                }
                List<Integer> path = new ArrayList<Integer>();
                OlapMember anc = m;
                while (anc != null && anc.level.depth > level.depth) {
                    path.add(0, anc.parent == null ? 0 : anc.parent.children.indexOf(anc));
                    anc = anc.parent;
                }
                OlapMember cousin = anc == null ? null : lag(anc, n);
                for (int i = 0; cousin != null && i < path.size(); i++) {
                    cousin = path.get(i) < cousin.children.size() ? cousin.children.get(path.get(i)) : null;
                }
                return cousin;
            }
            case "RANK": {
                Object v = eval(a.get(0), c);
                OlapMember[] t = v instanceof OlapMember ? new OlapMember[] {(OlapMember) v} : (OlapMember[]) v;
                MSet s = toSet(eval(a.get(1), c));
                if (a.size() < 3) {
                    for (int i = 0; i < s.size(); i++) {
                        if (Arrays.equals(s.get(i), t)) {
                            return (double) (i + 1);
                        }
                    }
                    return 0d;
                }
                Object mine = scalar(eval(a.get(2), c.with(t)), c.with(t));
                int rank = 1;
                for (OlapMember[] x : s) {
                    if (compareSort(scalar(eval(a.get(2), c.with(x)), c.with(x)), mine) > 0) {
                        rank++;
                    }
                }
                return (double) rank;
            }
            case "INSTR": {
                Object s1 = scalar(eval(a.get(a.size() == 3 ? 1 : 0), c), c);
                Object s2 = scalar(eval(a.get(a.size() == 3 ? 2 : 1), c), c);
                return s1 == null || s2 == null ? 0d : (double) (String.valueOf(s1).indexOf(String.valueOf(s2)) + 1);
            }
            case "AGGREGATE":
                return aggregateFunction(a, c);
            case "SUM":
            case "AVG":
            case "MIN":
            case "MAX":
            case "COUNT": {
                MSet s = toSet(eval(a.get(0), c));
                Object second = a.size() > 1 ? eval(a.get(1), c) : null;
                boolean excludeEmpty = second instanceof Sym && ((Sym) second).name.equals("EXCLUDEEMPTY");
                if (op.equals("COUNT") && !excludeEmpty) {
                    return (double) s.size();
                }
                List<Double> values = new ArrayList<Double>();
                for (OlapMember[] t : s) {
                    Ctx tc = c.with(t);
                    Object v = a.size() > 1 && !(second instanceof Sym) ? scalar(eval(a.get(1), tc), tc)
                        : cellValue(tc);
                    Double d = num(v, tc);
                    if (d != null) {
                        values.add(d);
                    }
                }
                if (op.equals("COUNT")) {
                    return (double) values.size();
                }
                if (values.isEmpty()) {
                    return null;
                }
                switch (op) {
                    case "SUM": return sum(values);
                    case "AVG": return sum(values) / values.size();
                    case "MIN": return Collections.min(values);
                    default: return Collections.max(values);
                }
            }
            default:
        }
        throw new MdxError("Unsupported function '" + op + "'");
    }

    /** Aggregate(set[, expr]): the current measure over the union of the set's fact rows. */
    private Object aggregateFunction(List<ParseTreeNode> a, Ctx c) {
        MSet s = toSet(eval(a.get(0), c));
        boolean plain = a.size() == 1;
        for (OlapMember[] t : s) {
            for (OlapMember m : t) {
                plain &= m.formula == null && !m.isMeasure();
            }
        }
        if (plain) {
            return cellValue(c.constrain(s));
        }
        OlapMember measure = c.cur[0];
        String agg = measure instanceof OlapMember.Stored ? ((OlapMember.Stored) measure).aggregatorName : "sum";
        List<Double> values = new ArrayList<Double>();
        for (OlapMember[] t : s) {
            Ctx tc = c.with(t);
            Double d = num(a.size() > 1 ? scalar(eval(a.get(1), tc), tc) : cellValue(tc), tc);
            if (d != null) {
                values.add(d);
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        switch (agg.toLowerCase(Locale.ROOT)) {
            case "min": return Collections.min(values);
            case "max": return Collections.max(values);
            case "avg": return sum(values) / values.size();
            default: return sum(values);
        }
    }

    private MSet nonEmpty(MSet s, Ctx c) {
        MSet r = new MSet();
        for (OlapMember[] t : s) {
            boolean calculated = false;
            for (OlapMember m : t) {
                calculated |= m.formula != null;
            }
            if (calculated || cellValue(c.with(t)) != null) {
                r.add(t);
            }
        }
        return r;
    }

    private MSet order(List<ParseTreeNode> a, Ctx c) {
        MSet s = toSet(eval(a.get(0), c));
        final List<ParseTreeNode> keys = new ArrayList<ParseTreeNode>();
        final List<Boolean> desc = new ArrayList<Boolean>();
        for (int i = 1; i < a.size(); i++) {
            ParseTreeNode k = a.get(i);
            String dir = "ASC";
            if (i + 1 < a.size() && isSym(a.get(i + 1))) {
                dir = ((IdentifierNode) a.get(i + 1)).getSegmentList().get(0).getName().toUpperCase(Locale.ROOT);
                i++;
            }
            keys.add(k);
            desc.add(dir.endsWith("DESC"));
        }
        final Map<OlapMember[], Object[]> values = new HashMap<OlapMember[], Object[]>();
        for (OlapMember[] t : s) {
            Object[] v = new Object[keys.size()];
            Ctx tc = c.with(t);
            for (int k = 0; k < v.length; k++) {
                v[k] = scalar(eval(keys.get(k), tc), tc);
            }
            values.put(t, v);
        }
        Collections.sort(s, (x, y) -> {
            Object[] vx = values.get(x);
            Object[] vy = values.get(y);
            for (int k = 0; k < vx.length; k++) {
                int d = compareSort(vx[k], vy[k]);
                if (d != 0) {
                    return desc.get(k) ? -d : d;
                }
            }
            return 0;
        });
        return s;
    }

    private static boolean isSym(ParseTreeNode n) {
        if (!(n instanceof IdentifierNode) || ((IdentifierNode) n).getSegmentList().size() != 1) {
            return false;
        }
        IdentifierSegment s = ((IdentifierNode) n).getSegmentList().get(0);
        return s.getQuoting() == Quoting.UNQUOTED
            && Arrays.asList("ASC", "DESC", "BASC", "BDESC").contains(s.getName().toUpperCase(Locale.ROOT));
    }

    /** Sort order of values: empty lowest, numbers by value, else as text. */
    static int compareSort(Object x, Object y) {
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Number && y instanceof Number) {
            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        }
        return OlapCube.compareKeys(x, y);
    }

    /** Pre-order (or post-order) position of two members of a hierarchy. */
    private static int hierarchyOrder(OlapMember x, OlapMember y, boolean post) {
        if (x == y) {
            return 0;
        }
        if (post && x.isDescendantOrSelf(y)) {
            return -1;
        }
        if (post && y.isDescendantOrSelf(x)) {
            return 1;
        }
        return Double.compare(position(x), position(y));
    }

    private static double position(OlapMember m) {
        if (m.ordinal >= 0) {
            return m.ordinal;
        }
        return m.parent != null ? position(m.parent) + 0.5 : Integer.MAX_VALUE;
    }

    private MSet descendants(List<ParseTreeNode> a, Ctx c) {
        MSet roots = toSet(eval(a.get(0), c));
        Object to = a.size() > 1 ? eval(a.get(1), c) : null;
        String flag = a.size() > 2 ? ((Sym) eval(a.get(2), c)).name : to == null ? "SELF_AND_AFTER" : "SELF";
        if (to instanceof Sym) {
            flag = ((Sym) to).name;
            to = null;
        }
        MSet s = new MSet();
        for (OlapMember[] t : roots) {
            OlapMember m = t[0];
            int target = to instanceof OlapCube.Lvl ? ((OlapCube.Lvl) to).depth
                : to instanceof Double ? m.level.depth + ((Double) to).intValue() : m.level.depth;
            addDescendants(m, target, flag, s);
        }
        return s;
    }

    private static void addDescendants(OlapMember m, int target, String flag, MSet s) {
        int d = m.level.depth;
        boolean take;
        switch (flag) {
            case "AFTER": take = d > target; break;
            case "BEFORE": take = d < target; break;
            case "BEFORE_AND_AFTER": take = d != target; break;
            case "SELF_AND_AFTER": take = d >= target; break;
            case "SELF_AND_BEFORE": take = d <= target; break;
            case "SELF_BEFORE_AFTER": take = true; break;
            case "LEAVES": take = d <= target && m.children.isEmpty(); break;
            default: take = d == target;
        }
        if (take) {
            s.add(new OlapMember[] {m});
        }
        boolean deeper = flag.contains("AFTER") || d < target;
        if (deeper) {
            for (OlapMember child : m.children) {
                addDescendants(child, target, flag, s);
            }
        }
    }

    /** Whether two tuples agree on every hierarchy they share (a member and its descendants agree). */
    private static boolean related(OlapMember[] t, OlapMember[] f) {
        for (OlapMember x : t) {
            for (OlapMember y : f) {
                if (x.hier() == y.hier() && !x.isMeasure() && x.formula == null && y.formula == null
                    && !x.isDescendantOrSelf(y) && !y.isDescendantOrSelf(x)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean containsTuple(MSet s, OlapMember[] t) {
        for (OlapMember[] x : s) {
            if (Arrays.equals(x, t)) {
                return true;
            }
        }
        return false;
    }

    private static MSet distinct(MSet s) {
        MSet r = new MSet();
        Set<List<OlapMember>> seen = new HashSet<List<OlapMember>>();
        for (OlapMember[] t : s) {
            if (seen.add(Arrays.asList(t))) {
                r.add(t);
            }
        }
        return r;
    }

    // ---------------------------------------------------------------- conversions

    MSet toSet(Object v) {
        MSet s = new MSet();
        if (v instanceof MSet) {
            s.addAll((MSet) v);
        } else if (v instanceof OlapMember) {
            s.add(new OlapMember[] {(OlapMember) v});
        } else if (v instanceof OlapMember[]) {
            s.add((OlapMember[]) v);
        } else if (v instanceof OlapCube.Lvl) {
            s.addAll(levelMembers((OlapCube.Lvl) v, false));
        } else if (v instanceof OlapCube.Hier) {
            s.addAll(hierarchyMembers((OlapCube.Hier) v, false));
        } else if (v != null) {
            throw new MdxError("Not a set: " + describe(v));
        }
        return s;
    }

    /** A member or tuple stands for the value of its cell. */
    Object scalar(Object v, Ctx c) {
        if (v instanceof OlapMember) {
            return cellValue(c.with((OlapMember) v));
        }
        if (v instanceof OlapMember[]) {
            return cellValue(c.with((OlapMember[]) v));
        }
        if (v instanceof MSet) {
            throw new MdxError("A set is used where a value is expected");
        }
        if (v instanceof Sym) {
            return ((Sym) v).name;
        }
        return v;
    }

    private Double num(Object v, Ctx c) {
        Object s = scalar(v, c);
        if (s == null) {
            return null;
        }
        if (s instanceof Number) {
            return ((Number) s).doubleValue();
        }
        if (s instanceof Boolean) {
            return (Boolean) s ? 1d : 0d;
        }
        double d = parse(s);
        return Double.isNaN(d) ? null : d;
    }

    private boolean bool(Object v, Ctx c) {
        Object s = scalar(v, c);
        if (s instanceof Boolean) {
            return (Boolean) s;
        }
        if (s instanceof Number) {
            return ((Number) s).doubleValue() != 0;
        }
        return s != null && Boolean.parseBoolean(String.valueOf(s));
    }

    private static String describe(Object o) {
        if (o instanceof MSet) {
            return "a set";
        }
        if (o instanceof OlapMember[]) {
            return "a tuple";
        }
        return o == null ? "null" : String.valueOf(o);
    }

    static String text(ParseTreeNode n) {
        java.io.StringWriter w = new java.io.StringWriter();
        n.unparse(new org.olap4j.mdx.ParseTreeWriter(w));
        return w.toString();
    }

    /** Case-insensitive lookup key of an identifier. */
    static String norm(List<IdentifierSegment> segs) {
        return unparse(segs).toUpperCase(Locale.ROOT);
    }

    static String norm(String uniqueName) {
        return norm(IdentifierNode.parseIdentifier(uniqueName).getSegmentList());
    }

    static String unparse(List<IdentifierSegment> segs) {
        StringBuilder b = new StringBuilder();
        for (IdentifierSegment s : segs) {
            if (b.length() > 0) {
                b.append('.');
            }
            if (s.getKeyParts() != null) {
                b.append("&[").append(s.getKeyParts().get(0).getName()).append(']');
            } else {
                b.append('[').append(s.getName().replace("]", "]]")).append(']');
            }
        }
        return b.toString();
    }

    /** An evaluation error; reported to the caller as an OlapException. */
    static class MdxError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        MdxError(String message) {
            super(message);
        }
    }
}
