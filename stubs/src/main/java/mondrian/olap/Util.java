// Stand-in for the OLAP engine's API: general helpers (line separator, null sentinel, key comparison, identifier parsing).
package mondrian.olap;

import java.util.ArrayList;
import java.util.List;

public class Util {

    public static final String nl = System.getProperty("line.separator");

    /** Sentinel for a null cell or property value; compare with ==. */
    public static final Object nullValue = new Object() {
        @Override
        public String toString() {
            return "#null";
        }
    };

    private Util() {
    }

    public static int caseSensitiveCompareName(String s, String t) {
        return s.compareTo(t);
    }

    /** Compares two member keys: naturally when comparable, else by their text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareKey(Object k1, Object k2) {
        if (k1 instanceof Comparable && k2 != null && k1.getClass().isInstance(k2)) {
            return ((Comparable) k1).compareTo(k2);
        }
        return String.valueOf(k1).compareTo(String.valueOf(k2));
    }

    /**
     * Splits an MDX identifier such as [Time].[2024].&amp;[3] or Time.Q1 into its segments.
     *
     * @throws IllegalArgumentException if the identifier is malformed
     */
    public static List<Id.Segment> parseIdentifier(String s) {
        List<Id.Segment> segments = new ArrayList<Id.Segment>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            boolean key = false;
            if (s.charAt(i) == '&') {
                key = true;
                i++;
            }
            if (i < n && s.charAt(i) == '[') {
                StringBuilder name = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new IllegalArgumentException("Unterminated '[' in identifier: " + s);
                    }
                    char c = s.charAt(i++);
                    if (c == ']') {
                        if (i < n && s.charAt(i) == ']') {
                            name.append(']');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        name.append(c);
                    }
                }
                segments.add(new Id.Segment(name.toString(), key));
            } else {
                int end = s.indexOf('.', i);
                if (end < 0) {
                    end = n;
                }
                String name = s.substring(i, end).trim();
                if (name.isEmpty()) {
                    throw new IllegalArgumentException("Empty segment in identifier: " + s);
                }
                segments.add(new Id.Segment(name, key));
                i = end;
            }
            if (i < n) {
                if (s.charAt(i) != '.') {
                    throw new IllegalArgumentException("Expected '.' at position " + i + " in identifier: " + s);
                }
                i++;
                if (i >= n) {
                    throw new IllegalArgumentException("Identifier ends with '.': " + s);
                }
            }
        }
        return segments;
    }
}
