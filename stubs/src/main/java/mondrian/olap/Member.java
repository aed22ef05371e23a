// Stand-in for the OLAP engine's API: a member of a level.
package mondrian.olap;

public interface Member extends Comparable<Member> {

    Member getParentMember();

    /** The key the member sorts by among its siblings, or null when it has none. */
    @SuppressWarnings("rawtypes")
    Comparable getOrderKey();
}
