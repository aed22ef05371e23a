// Stand-in for the OLAP engine's API: a level of a cube hierarchy, with its key column.
package mondrian.rolap;

import java.util.Collections;
import java.util.Map;

import mondrian.olap.Annotation;
import mondrian.olap.Level;
import mondrian.olap.LevelType;
import mondrian.olap.Property;

public class RolapCubeLevel implements Level {

    private final RolapHierarchy hierarchy;
    private final String name;
    private final String uniqueName;
    private final String caption;
    private final boolean all;
    private final RolapStar.Column starKeyColumn;
    private final int depth;
    private String description;
    private boolean visible = true;
    private boolean parentChild;
    private LevelType levelType = LevelType.Regular;
    private Property[] properties = new Property[0];
    private Map<String, Annotation> annotationMap = Collections.emptyMap();

    /**
     * Appends itself to the hierarchy's levels; its depth is its position there.
     *
     * @param starKeyColumn the key column, or null when there is none (e.g. the All level)
     */
    public RolapCubeLevel(RolapHierarchy hierarchy, String name, String uniqueName, String caption,
            boolean all, RolapStar.Column starKeyColumn) {
        this.hierarchy = hierarchy;
        this.name = name;
        this.uniqueName = uniqueName;
        this.caption = caption;
        this.all = all;
        this.starKeyColumn = starKeyColumn;
        this.depth = hierarchy.levels.size();
        hierarchy.levels.add(this);
    }

    public RolapCube getCube() {
        return hierarchy.dimension.cube;
    }

    public RolapHierarchy getHierarchy() {
        return hierarchy;
    }

    public RolapCubeDimension getDimension() {
        return hierarchy.dimension;
    }

    public RolapStar.Column getStarKeyColumn() {
        return starKeyColumn;
    }

    public boolean isAll() {
        return all;
    }

    public boolean isParentChild() {
        return parentChild;
    }


    public String getName() {
        return name;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getCaption() {
        return caption != null ? caption : name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getDepth() {
        return depth;
    }

    public LevelType getLevelType() {
        return levelType;
    }

    public void setLevelType(LevelType levelType) {
        this.levelType = levelType;
    }

    public Level getChildLevel() {
        return depth + 1 < hierarchy.levels.size() ? hierarchy.levels.get(depth + 1) : null;
    }

    public Level getParentLevel() {
        return depth > 0 ? hierarchy.levels.get(depth - 1) : null;
    }

    public Property[] getProperties() {
        return properties.clone();
    }


    public Map<String, Annotation> getAnnotationMap() {
        return annotationMap;
    }


    public String toString() {
        return uniqueName;
    }
}
