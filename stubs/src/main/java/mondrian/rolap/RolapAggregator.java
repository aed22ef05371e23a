// Stand-in for the OLAP engine's API: the aggregation function of a stored measure (compare with ==).
package mondrian.rolap;

public final class RolapAggregator {

    public static final RolapAggregator Sum = new RolapAggregator("sum");
    public static final RolapAggregator Count = new RolapAggregator("count");
    public static final RolapAggregator DistinctCount = new RolapAggregator("distinct-count");
    public static final RolapAggregator Min = new RolapAggregator("min");
    public static final RolapAggregator Max = new RolapAggregator("max");
    public static final RolapAggregator Avg = new RolapAggregator("avg");

    private static final RolapAggregator[] ALL = {Sum, Count, DistinctCount, Min, Max, Avg};

    private final String name;

    private RolapAggregator(String name) {
        this.name = name;
    }

    /** Looks an aggregator up by its schema name (sum, count, distinct-count, min, max, avg). */
    public static RolapAggregator forName(String name) {
        for (RolapAggregator a : ALL) {
            if (a.name.equalsIgnoreCase(name)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown aggregator: " + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
