package com.calrodor.analyzer.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.calrodor.analyzer.report.mdx.MdxBuilder;

import mondrian.olap.Member;

/**
 * A hierarchy of an OLAP cube together with its levels, kept sorted by depth,
 * and the levels the user selected.
 */
public class OlapHierarchy implements Comparable {
	/**
	 * name of the hierarchy
	 */
	private String name;
	/**
	 * all levels of this hierarchy, sorted by depth
	 */
	private List<LevelInfo2> levels = new ArrayList<LevelInfo2>();
	/**
	 * levels which are selected by the user
	 */
	private List<LevelInfo2> selectedLevels = new ArrayList<LevelInfo2>();
	/**
	 * lookup by name all available levels
	 */
	private Map<String, LevelInfo2> levelsByName = new HashMap<String, LevelInfo2>();
	/**
	 * deepest level selected by the user, unless set explicitly
	 */
	private LevelInfo2 defaultLevel;
	/**
	 * owner which new levels are registered with
	 */
	private ReportDimensions query;
	/**
	 * true for the "[Measures]" hierarchy
	 */
	private boolean measures;
	/**
	 * visibility flag
	 */
	private boolean visible = true;
	/**
	 * expanded flag
	 */
	private boolean expanded = false;
	/**
	 * dirty flag
	 */
	private boolean dirty = false;
	/**
	 * locked flag
	 */
	private boolean locked = false;
	/**
	 * name of the "all" member of the hierarchy
	 */
	private final String allMemberName;
	/**
	 * Derived from the hierarchy name, e.g. "[Time]" gives "[Time].defaultMember" and
	 * "[Time].currentMember".
	 */
	private final String defaultMemberName;
	private final String currentMemberName;

	/**
	 * create a standard dimension
	 * 
	 * @param name
	 *            name of the hierarchy
	 */
	public OlapHierarchy(ReportDimensions query, String name, String allMemberName) {
		this.name = name;
		// The match is exact and case-sensitive, brackets included. A null name throws
		// NullPointerException here.
		if (name.equals("[Measures]")) {
			measures = true;
		}
		this.query = query;
		this.allMemberName = allMemberName;
		this.defaultMemberName = name + "." + "defaultMember";
		this.currentMemberName = name + "." + "currentMember";
	}

	/**
	 * compare another hierachy based on its name
	 */
	public int compareTo(Object o) {
		// Throws ClassCastException for anything but an OlapHierarchy. The order is the
		// case-sensitive String order of the names.
		OlapHierarchy other = (OlapHierarchy) o;
		return this.name.compareTo(other.getName());
	}

	/**
	 * add a new level to this hierarchy, keeping the levels sorted by depth
	 * 
	 * @param newLevel
	 *            information about the level
	 * @param userSelected
	 *            true if the user selected this level
	 */
	public void addLevel(LevelInfo2 newLevel, boolean userSelected) {
		// With no owner, the level is kept here only and never registered.
		if (query != null) {
			query.registerLevel(newLevel);
		}
		if (userSelected) {
			selectedLevels.add(newLevel);
		}
		int place;
		// A new level goes after every level of equal or smaller depth, so equal depths keep
		// insertion order. E.g. depths [0,1,1,3] plus a depth-1 level gives index 3.
		for (place = 0; place < levels.size(); place++) {
			if (levels.get(place).getLevelDepth() > newLevel.getLevelDepth()) {
				break;
			}
		}
		levels.add(place, newLevel);
		// A duplicate name replaces the map entry, but the list keeps both levels.
		levelsByName.put(newLevel.getName(), newLevel);
		// the deepest user-selected level becomes the default level
		if (userSelected) {
			// The comparison is strict, so on equal depth the earlier selected level stays the
			// default.
			if (defaultLevel == null || defaultLevel.getLevelDepth() < newLevel.getLevelDepth()) {
				this.defaultLevel = newLevel;
			}
		}
	}

	/**
	 * @return default level of this hierarchy
	 */
	public LevelInfo2 getDefaultLevel() {
		return defaultLevel;
	}

	/**
	 * @return the deepest level of this hierarchy
	 */
	public LevelInfo2 getLastLevel() {
		// Relies on the depth order kept by addLevel. Throws IndexOutOfBoundsException when no
		// level was added.
		return levels.get(levels.size() - 1);
	}

	/**
	 * bind a member to the levels: the deepest level gets the member itself,
	 * every other level gets the member's ancestor on that level
	 * 
	 * @param member
	 *            the member to bind
	 */
	public void bindMember(Member member) {
		// Each level above the deepest gets the ancestor found by level name. The loop stops after
		// the last level.
		for (LevelInfo2 level : levels) {
			if (level == getLastLevel()) {
				LevelInfo2 mine = level;
				mine.addMember(member);
				break;
			} else {
				LevelInfo2 mine = level;
				mine.addMember(MdxBuilder.findAncestorByLevel(member, level.getName()));
			}
		}
	}

	/**
	 * get me the name of the hierarchy
	 * 
	 * @return name of the hierarchy
	 */
	public String getName() {
		return name;
	}

	/**
	 * all levels of this hierarchy, sorted by depth
	 */
	public List<LevelInfo2> getLevels() {
		// Read-only views that still reflect later additions.
		return Collections.unmodifiableList(levels);
	}

	/**
	 * levels which were selected by the user
	 */
	public List<LevelInfo2> getSelectedLevels() {
		return Collections.unmodifiableList(selectedLevels);
	}

	/**
	 * get me one of the levels of this hierarchy
	 * 
	 * @param levelName
	 *            name of the level
	 * @return the requested level
	 */
	public LevelInfo2 getLevel(final String levelName) {
		return levelsByName.get(levelName);
	}

	/**
	 * @return owner of this hierarchy
	 */
	public ReportDimensions getQuery() {
		return query;
	}

	/**
	 * @return true if this is the "[Measures]" hierarchy
	 */
	public boolean isMeasures() {
		return measures;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * @return true if visible, false if not.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible
	 *            true to show, false to hide
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return true if expanded, false if not
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * @return name of the "all" member of this hierarchy
	 */
	public String getAllMemberName() {
		return allMemberName;
	}

	/**
	 * @return expression for the default member of this hierarchy
	 */
	public String getDefaultMemberName() {
		return defaultMemberName;
	}

	/**
	 * @return expression for the current member of this hierarchy
	 */
	public String getCurrentMemberName() {
		return currentMemberName;
	}

	/**
	 * @param level
	 *            level to use as the default level
	 */
	public void setDefaultLevel(LevelInfo2 level) {
		this.defaultLevel = level;
	}

	/**
	 * compute the position of this hierarchy from its place on the row, column
	 * and slicer axes
	 * 
	 * @param context
	 *            context to get the axes from
	 * @return the ordinal of this hierarchy
	 */
	public int computeOrdinal(ReportContext context) {
		// A row index is used as is. A column index is shifted by the row count, e.g. 2 row
		// dimensions and column index 1 give 3. A hierarchy on no axis gets the sum of the counted
		// sizes.
		Integer ordinal = null;
		int rows = 0;
		ReportDimensions rowAxis = context.getRowAxis();
		if (rowAxis != null) {
			ordinal = rowAxis.getDimensionIndex(name);
			rows = rowAxis.getDimensionCount();
		}
		int columns = 0;
		if (ordinal == null) {
			ReportDimensions colAxis = context.getColumnAxis();
			if (colAxis != null) {
				ordinal = colAxis.getDimensionIndex(name);
				columns = colAxis.getDimensionCount();
			}
			if (ordinal == null) {
				int slicers = 0;
				ReportDimensions slicerAxis = context.getSlicerAxis();
				if (slicerAxis != null) {
					ordinal = slicerAxis.getDimensionIndex(name);
					slicers = slicerAxis.getDimensionCount();
				}
				if (ordinal == null) {
					ordinal = rows + columns + slicers;
				} else {
					ordinal += rows + columns;
				}
			} else {
				ordinal += rows;
			}
		}
		return ordinal;
	}

	/**
	 * @return true if the last level is deeper than the default level
	 */
	public boolean hasDeeperLastLevel() {
		// Throws if there are no levels or no default level has been set.
		if (getLastLevel().getLevelDepth() > getDefaultLevel().getLevelDepth()) {
			return true;
		}
		return false;
	}

	/**
	 * find the deepest selected level above the given level, looking only at
	 * the levels selected before it
	 * 
	 * @param level
	 *            level to start from
	 * @return the previous selected level, if any, otherwise null
	 */
	public LevelInfo2 findPreviousSelectedLevel(LevelInfo2 level) {
		LevelInfo2 previous = null;
		// stop at the given level; keep the deepest selected level above it
		for (LevelInfo2 current : selectedLevels) {
			if (current.getName().equals(level.getName())) {
				break;
			}
			if (current.getLevelDepth() < level.getLevelDepth()) {
				if (previous == null || current.getLevelDepth() > previous.getLevelDepth()) {
					previous = current;
				}
			}
		}
		return previous;
	}

	/**
	 * @return true if dirty
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * @param dirty
	 *            true == set, false == clear
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * @return true if locked
	 */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * @param locked
	 *            true == set, false == clear
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
