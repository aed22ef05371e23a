/*
 * Holds the sort settings for one Mondrian level in a hierarchy: a name, a visibility flag that
 * starts true, and a sort order that starts ascending. Only the visibility and the sort order can
 * be changed after construction.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.schema.report.SortOrderEnum;

import mondrian.olap.Level;

public class LevelSortInfo {
  private String name;
  private Hierarchy2 hierarchy;
  private Level level;
  private int depth;
  private boolean visible = true;
  private SortOrderEnum sortOrderEnum = SortOrderEnum.ASC;
  public LevelSortInfo(String name, Hierarchy2 hierarchy, Level level) {
    this.name = name;
    this.hierarchy = hierarchy;
    this.level = level;
    // Stored as the level's depth plus one, which is the value getDepthPlusOne returns; for
    // example, a level at depth 2 stores 3. The level must be non-null because its depth is read
    // here.
    depth = level.getDepth() + 1;
  }
  public String getName() {
    return name;
  }
  public int getDepthPlusOne() {
    return depth;
  }
  public boolean isVisible() {
    return visible;
  }
  public void setVisible(boolean val) {
    visible = val;
  }
  public Level getLevel() {
    return level;
  }
  public Hierarchy2 getHierarchy() {
    return hierarchy;
  }
  public SortOrderEnum getSortOrderEnum() {
    return sortOrderEnum;
  }
  public void setSortOrderEnum(SortOrderEnum sortOrderEnum) {
    this.sortOrderEnum = sortOrderEnum;
  }
}
