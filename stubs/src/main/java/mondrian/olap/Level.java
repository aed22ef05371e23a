// Stand-in for the OLAP engine's API: a level of a hierarchy.
package mondrian.olap;

public interface Level {
}
