// Stand-in for the OLAP engine's API: a constant in a parsed MDX expression.
package mondrian.olap;

public class Literal {

    private final Object value;

    public Literal(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
