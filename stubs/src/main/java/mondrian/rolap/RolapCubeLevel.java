// Stand-in for the OLAP engine's API: a level of a cube hierarchy, with its key column.
package mondrian.rolap;

import mondrian.olap.Level;

public class RolapCubeLevel implements Level {

    private final RolapHierarchy hierarchy;
    private final boolean all;
    private final RolapStar.Column starKeyColumn;

    /**
     * @param starKeyColumn the key column, or null when there is none (e.g. the All level)
     */
    public RolapCubeLevel(RolapHierarchy hierarchy, boolean all, RolapStar.Column starKeyColumn) {
        this.hierarchy = hierarchy;
        this.all = all;
        this.starKeyColumn = starKeyColumn;
    }

    public RolapCube getCube() {
        return hierarchy.cube;
    }

    public RolapHierarchy getHierarchy() {
        return hierarchy;
    }

    public RolapStar.Column getStarKeyColumn() {
        return starKeyColumn;
    }

    public boolean isAll() {
        return all;
    }
}
