// Stand-in for the OLAP engine's API: the kind of a level (regular or one of the time kinds).
package mondrian.olap;

public enum LevelType {
    Regular,
    TimeYears,
    TimeQuarters,
    TimeMonths,
    TimeWeeks,
    TimeDays
}
