// Stand-in for the OLAP engine's API: thrown when evaluating an MDX expression fails.
package mondrian.olap.fun;

public class MondrianEvaluationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MondrianEvaluationException(String message) {
        super(message);
    }
}
