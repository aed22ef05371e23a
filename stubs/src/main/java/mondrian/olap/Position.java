// Stand-in for the OLAP engine's API: one position (tuple of members) on a result axis.
package mondrian.olap;

public interface Position {

    int size();

    Member get(int index);
}
