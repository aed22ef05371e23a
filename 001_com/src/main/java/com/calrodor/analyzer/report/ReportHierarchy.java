/*
 * Named hierarchy that keeps its report levels sorted by ascending depth. addLevel maintains that
 * order, and isMeasures compares the name with the literal measures hierarchy name.
 */
package com.calrodor.analyzer.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportHierarchy implements Serializable {
	private static final long serialVersionUID = 8147776288519303580L;
	private String name;
	private List<ReportLevel> levels = new ArrayList<ReportLevel>();

	public ReportHierarchy(String name) {
		super();
		this.name = name;
	}

	public void addLevel(ReportLevel level) {
		int position;
		// The new level goes after every level of equal or smaller depth, so ties keep arrival
		// order. For example, depths [1,3] plus 2 give [1,2,3], and a further 3 lands after the
		// existing 3.
		for (position = 0; position < levels.size(); position++) {
			ReportLevel en = levels.get(position);
			if (en.getDepth() <= level.getDepth()) {
				continue;
			}

			break;
		}
		levels.add(position, level);
	}

	/**
	 * Return true if this hierarchy includes measures, false otherwise.
	 */
	public boolean isMeasures() {
		return name.equals("[Measures]");
	}

	public List<ReportLevel> getLevels() {
		return levels;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the deepest level. It throws when no level has been added.
	 */
	public ReportLevel getLastLevel() {
		return levels.get(levels.size() - 1);
	}
}
