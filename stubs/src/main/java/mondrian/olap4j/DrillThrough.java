// Stand-in for the OLAP engine: DRILLTHROUGH [MAXROWS n] SELECT ... [RETURN ...], giving the fact rows behind the first cell.
package mondrian.olap4j;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.olap4j.OlapException;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.SelectNode;
import org.olap4j.mdx.parser.impl.DefaultMdxParserImpl;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Measure;

final class DrillThrough {

    private DrillThrough() {
    }

    /** The statement without leading blanks and comments. */
    static String skipComments(String s) {
        while (true) {
            s = s.trim();
            if (s.startsWith("//") || s.startsWith("--")) {
                int nl = s.indexOf('\n');
                s = nl < 0 ? "" : s.substring(nl + 1);
            } else if (s.startsWith("/*")) {
                int end = s.indexOf("*/");
                s = end < 0 ? "" : s.substring(end + 2);
            } else {
                return s;
            }
        }
    }

    static boolean isDrillThrough(String mdx) {
        return skipComments(mdx).toUpperCase(Locale.ROOT).startsWith("DRILLTHROUGH");
    }

    static ResultSet execute(OlapConnectionImpl connection, String mdx) throws OlapException {
        String s = skipComments(mdx).substring("DRILLTHROUGH".length());
        int maxRows = -1;
        while (true) {
            s = skipComments(s);
            String upper = s.toUpperCase(Locale.ROOT);
            // FIRSTROWSET is consumed together with its number, but the number is dropped, so rows
            // always start at the first fact row; Mondrian uses it as the ordinal of the first row
            // to return.
            if (upper.startsWith("MAXROWS") || upper.startsWith("FIRSTROWSET")) {
                String[] parts = s.split("\\s+", 3);
                if (upper.startsWith("MAXROWS")) {
                    maxRows = Integer.parseInt(parts[1]);
                }
                s = parts.length > 2 ? parts[2] : "";
            } else {
                break;
            }
        }
        String returnList = null;
        int ret = findReturn(s);
        if (ret >= 0) {
            returnList = s.substring(ret + "RETURN".length());
            s = s.substring(0, ret);
        }
        SelectNode select = new DefaultMdxParserImpl().parseSelect(s);
        MdxEvaluator evaluator = connection.evaluator(select);
        OlapCube cube = evaluator.cube;
        List<MdxEvaluator.MSet> axes = evaluator.prepare(select);
        List<Integer> rows = new ArrayList<Integer>();
        try {
            MdxEvaluator.Ctx c = evaluator.base;
            boolean empty = false;
            for (MdxEvaluator.MSet axis : axes) {
                if (axis.isEmpty()) {
                    empty = true;
                } else {
                    c = c.with(axis.get(0));
                }
            }
            if (!empty) {
                rows = evaluator.drillRows(c);
            }
        } catch (MdxEvaluator.MdxError e) {
            throw new OlapException(e.getMessage(), e);
        }
        List<Object> columns = null;
        if (returnList != null) {
            columns = new ArrayList<Object>();
            for (String item : splitList(returnList)) {
                String id = item.trim();
                if (id.matches("(?is)(NAME|CAPTION|KEY)\\s*\\(.*\\)")) {
                    id = id.substring(id.indexOf('(') + 1, id.lastIndexOf(')')).trim();
                }
                Object o = cube.lookup(IdentifierNode.parseIdentifier(id).getSegmentList());
                if (o instanceof OlapCube.Hier) {
                    OlapCube.Hier h = (OlapCube.Hier) o;
                    o = h.level(h.getLevels().size() - 1);
                }
                if (o instanceof OlapCube.Lvl && ((OlapCube.Lvl) o).column >= 0 || o instanceof OlapMember.Stored) {
                    columns.add(o);
                } else {
                    throw new OlapException("DRILLTHROUGH: cannot return " + item.trim());
                }
            }
        }
        return rows(cube, rows, columns, maxRows);
    }

    /** Index of the last RETURN keyword outside brackets, strings and comments, or -1. */
    private static int findReturn(String s) {
        int found = -1;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '[') {
                i = skipTo(s, i, ']');
            } else if (ch == '\'' || ch == '"') {
                i = skipTo(s, i, ch);
            } else if (s.startsWith("//", i) || s.startsWith("--", i)) {
                int nl = s.indexOf('\n', i);
                i = nl < 0 ? s.length() : nl;
            } else if (s.regionMatches(true, i, "RETURN", 0, 6)
                && (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)))
                && (i + 6 == s.length() || !Character.isLetterOrDigit(s.charAt(i + 6)))) {
                found = i;
            }
        }
        return found;
    }

    /** Position of the closing quote or bracket (a doubled one is part of the text). */
    private static int skipTo(String s, int start, char close) {
        for (int i = start + 1; i < s.length(); i++) {
            if (s.charAt(i) == close) {
                if (i + 1 < s.length() && s.charAt(i + 1) == close) {
                    i++;
                } else {
                    return i;
                }
            }
        }
        return s.length();
    }

    private static List<String> splitList(String s) {
        List<String> items = new ArrayList<String>();
        int depth = 0;
        int from = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '[') {
                i = skipTo(s, i, ']');
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                items.add(s.substring(from, i));
                from = i + 1;
            }
        }
        if (!s.substring(from).trim().isEmpty()) {
            items.add(s.substring(from));
        }
        return items;
    }

    /**
     * The given fact rows as a result set. Columns are levels (their key column, labelled with the level name) and
     * stored measures (labelled with the measure name); null means every level and stored measure.
     */
    static ResultSet rows(OlapCube cube, List<Integer> rowIndexes, List<Object> columns, int maxRows) {
        if (columns == null) {
            columns = new ArrayList<Object>();
            for (Hierarchy h : cube.getHierarchies()) {
                for (Level l : h.getLevels()) {
                    if (((OlapCube.Lvl) l).column >= 0) {
                        columns.add(l);
                    }
                }
            }
            for (Measure m : cube.getMeasures()) {
                if (m instanceof OlapMember.Stored) {
                    columns.add(m);
                }
            }
        }
        String[] names = new String[columns.size()];
        int[] types = new int[columns.size()];
        int[] source = new int[columns.size()];
        for (int i = 0; i < names.length; i++) {
            Object col = columns.get(i);
            if (col instanceof OlapCube.Lvl) {
                names[i] = ((OlapCube.Lvl) col).getName();
                source[i] = ((OlapCube.Lvl) col).column;
            } else {
                names[i] = ((OlapMember.Stored) col).getName();
                source[i] = ((OlapMember.Stored) col).column;
            }
            types[i] = cube.columnTypes[source[i]];
        }
        List<Object[]> out = new ArrayList<Object[]>();
        for (int r : rowIndexes) {
            if (maxRows >= 0 && out.size() >= maxRows) {
                break;
            }
            Object[] fact = cube.rows.get(r);
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                row[i] = fact[source[i]];
            }
            out.add(row);
        }
        return new Jdbc.Rows(cube.table, names, types, out).resultSet();
    }
}
