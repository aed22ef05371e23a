// Stand-in for the OLAP engine's API: general helpers (key comparison).
package mondrian.olap;

public class Util {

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
}
