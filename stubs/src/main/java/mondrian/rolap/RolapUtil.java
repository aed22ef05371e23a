// Stand-in for the OLAP engine's API: helpers shared by the relational engine (null key sentinel, null member name).
package mondrian.rolap;

public class RolapUtil {

    /** Key of a member whose SQL key column is null; compare with ==. */
    public static final Object sqlNullValue = new Object() {
        @Override
        public String toString() {
            return "#null";
        }
    };

    private static final String MDX_NULL_LITERAL = "#null";

    private RolapUtil() {
    }

    /** Name and caption given to a member whose key is null. */
    public static String mdxNullLiteral() {
        return MDX_NULL_LITERAL;
    }
}
