// Stand-in for the OLAP engine's API: one cell of a query result.
package mondrian.olap;

public interface Cell {

    Object getValue();

    String getFormattedValue();

    String getCachedFormatString();

    Object getPropertyValue(String propertyName);

    boolean canDrillThrough();

    int getDrillThroughCount();

    String getDrillThroughSQL(boolean extendedContext);
}
