package com.calrodor.analyzer.report.render;

import mondrian.olap.Level;

/**
 * Holds a level together with its link type, visibility and position.
 */
class LevelBinding {
	/**
	 * Fields are package-private and set directly; they start at null, false and 0.
	 */
	Level level;
	LinkType hierarchy;
	boolean hidden;
	int ordinal;
}
