// Stand-in for the OLAP engine's API: thrown when a query runs past its time limit.
package mondrian.olap;

public class QueryTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public QueryTimeoutException(String message) {
        super(message);
    }
}
