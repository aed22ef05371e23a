/*
 * Report-side view of an OLAP level: its name, owning hierarchy, olap4j level and a depth. It also
 * carries a visibility flag and a sort order that can be changed and default to visible and
 * ascending.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.schema.report.SortOrderEnum;

import java.io.Serializable;

import org.olap4j.metadata.Level;

public class ReportLevel implements Serializable {
	private static final long serialVersionUID = -7461770707122177232L;

	private String name;
	private ReportHierarchy hierarchy;
	private Level olapLevel;
	private int depth;

	private boolean visible = true;
	private SortOrderEnum sortOrder = SortOrderEnum.ASC;

	public ReportLevel(String name, ReportHierarchy hierarchy, Level olapLevel) {
		super();
		this.name = name;
		this.hierarchy = hierarchy;
		this.olapLevel = olapLevel;
		// Depth is the olap4j depth plus one, so olap4j depth 0 becomes 1. ReportHierarchy orders
		// levels by this value. A null olapLevel throws here.
		depth = olapLevel.getDepth() + 1;
	}

	public String getName() {
		return name;
	}

	public int getDepth() {
		return depth;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public Level getOlapLevel() {
		return olapLevel;
	}

	public ReportHierarchy getHierarchy() {
		return hierarchy;
	}

	public SortOrderEnum getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrderEnum sortOrder) {
		this.sortOrder = sortOrder;
	}

}
