// Stand-in for the OLAP engine's API: a schema (a catalog of cubes).
package mondrian.olap;

public interface Schema {

    String getName();

    /** Identifies this schema instance; a changed schema gets a new id. */
    String getId();
}
