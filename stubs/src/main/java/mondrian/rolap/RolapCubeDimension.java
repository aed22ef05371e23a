// Stand-in for the OLAP engine's API: a dimension as used in one cube.
package mondrian.rolap;

import java.util.ArrayList;
import java.util.List;

import mondrian.olap.Dimension;
import mondrian.olap.Hierarchy;

public class RolapCubeDimension implements Dimension {

    final RolapCube cube;
    private final String name;
    private final String uniqueName;
    private final String caption;
    private final boolean measures;
    private boolean visible = true;
    final List<RolapHierarchy> hierarchies = new ArrayList<RolapHierarchy>();

    public RolapCubeDimension(RolapCube cube, String name, String uniqueName, String caption, boolean measures) {
        this.cube = cube;
        this.name = name;
        this.uniqueName = uniqueName;
        this.caption = caption;
        this.measures = measures;
    }

    /** The dimension this cube dimension is based on; here each cube owns its dimensions. */
    public Dimension getDimension() {
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUniqueName() {
        return uniqueName;
    }

    @Override
    public String getCaption() {
        return caption != null ? caption : name;
    }

    @Override
    public boolean isMeasures() {
        return measures;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public Hierarchy[] getHierarchies() {
        return hierarchies.toArray(new Hierarchy[0]);
    }

    @Override
    public String toString() {
        return uniqueName;
    }
}
