// Stand-in for the OLAP engine's API: one axis of a query result.
package mondrian.olap;

import java.util.List;

public interface Axis {

    List<Position> getPositions();
}
