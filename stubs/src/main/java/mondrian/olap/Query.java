// Stand-in for the OLAP engine's API: a parsed MDX query.
package mondrian.olap;

import java.io.PrintWriter;

public interface Query {

    /** Writes the query's evaluation plan. */
    void explain(PrintWriter pw);
}
