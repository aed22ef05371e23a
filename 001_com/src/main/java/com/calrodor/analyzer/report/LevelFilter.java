package com.calrodor.analyzer.report;

import com.calrodor.analyzer.schema.report.SortOrderEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.olap4j.OlapException;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;

/**
 * 
 * Wraps an OLAP4J level instance and keeps track of any report-specific
 * metadata (such as its sort order, or whether it is fixed or hidden).
 * 
 *
 */
public class LevelFilter implements Serializable,
	Comparable {

	/**
	 * Serial version id.
	 */
	private static final long serialVersionUID = 7633541052436516591L;

	/**
	 * A key that uniquely identifies the level filter.
	 */
	private final String key;
	
	/**
	 * Calculated from the level depth.
	 */
	private int sortDepth;
	
	/**
	 * The hierarchy this filter applies to.
	 */
	private AnalyzerHierarchy hierarchy;
	
	/**
	 * New instances are enabled. ReportFilterContext disables the ones it creates for filters.
	 */
	private boolean enabled = true;
	
	/**
	 * The actual OLAP4J level instance.
	 */
	private Level level;
	
	/**
	 * The sort order of the level, asc by default.
	 */
	private SortOrderEnum sortOrder = SortOrderEnum.ASC;

	/**
	 * Indicates that the level filter can't be removed.
	 */
	private boolean fixed = false;

	/**
	 * Indicates that the level filter is purely for internal usage
	 * and should not be exposed in a UI.
	 */
	private boolean hidden = false;
	
	private List<Member> members = new ArrayList<Member>();
	
	private Map<String, Member> membersByName = new HashMap<String, Member>();
	
	public LevelFilter(String key, AnalyzerHierarchy hierarchy, Level level) {
		this.key = key;
		this.hierarchy = hierarchy;
		this.level = level;
		// One more than the OLAP level depth, so a level of depth 0 gets 1 and depth 2 gets 3.
		sortDepth = level.getDepth() + 1;
	}

	public String getKey() {
		return key;
	}
	
	/**
	 * Orders by key alone, in line with equals and hashCode. Passing a non-LevelFilter throws
	 * ClassCastException.
	 */
	public int compareTo(Object o) {
		LevelFilter levelFilter = (LevelFilter)o;
		return key.compareTo(levelFilter.getKey());
	}
	
	/**
	 * Members are de-duplicated by unique name. The first one added wins and insertion order is
	 * kept.
	 */
	public void addMember(Member member) {
		if (!membersByName.containsKey(member.getUniqueName())) {
			members.add(member);
			membersByName.put(member.getUniqueName(), member);
		}
	}

	/**
	 * Returns an unmodifiable list of the members.
	 */
	public List<Member> getMembers() {
		
		// A read-only view, not a copy, so later addMember calls show through it.
		return Collections.unmodifiableList(members);
	}

	public int getSortDepth() {
		return sortDepth;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public AnalyzerHierarchy getHierarchy() {
		return hierarchy;
	}
	
    @Override
    public String toString() {
        return key;
    }

	public SortOrderEnum getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrderEnum sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isTimeDimension() {
		
		try {
			return level.getDimension().getDimensionType() 
				==
			Dimension.Type.TIME;
		} catch (OlapException err) {
			// Wraps the checked OlapException so callers need not declare it.
			throw new RuntimeException(err);
		}
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public Level getLevel() {
		return level;
	}
	
	public int hashCode() {
		return key.hashCode();
	}
	
	/**
	 * Final and key-only, so subclasses cannot change identity. Two filters with equal keys are
	 * equal even if their levels differ.
	 */
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (!(o instanceof LevelFilter)) {
			return false;
		}
		return key.equals(((LevelFilter)o).key);
	}
}
