// Stand-in for the OLAP engine's API: the result of an executed query.
package mondrian.olap;

public interface Result {

    Axis[] getAxes();

    Cell getCell(int[] pos);
}
