// Stand-in for the OLAP engine's API: thrown when a query exceeds a resource limit (e.g. result size).
package mondrian.olap;

public class ResourceLimitExceededException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ResourceLimitExceededException(String message) {
        super(message);
    }
}
