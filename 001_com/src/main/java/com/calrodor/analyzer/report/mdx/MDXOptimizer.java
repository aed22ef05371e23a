/*
 * Provides one static helper that writes the MDX set of leaf members below an active member at a
 * given generation level.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.ReportContext;

import java.io.Serializable;

import org.olap4j.metadata.Member;

public class MDXOptimizer implements Serializable {

	private static final long serialVersionUID = -7336051284368954796L;

	/**
	 * Uses DESCENDANTS(active member at the generation level, last level key) unless a fixed level
	 * deeper than the generation has filter predicates. The first such level stops the scan and
	 * switches the result to FILTER over the generated members, with a parent-member condition
	 * built from the last level and the active member.
	 */
	static String makeLeafChildSet(Member activeMember, LevelFilter generation,
			AnalyzerHierarchy h, ReportContext kpiContext) {

		boolean useDescendants = true;
		for (LevelFilter level : h.getMembers()) {
			if (level.getSortDepth() > generation.getSortDepth()
					&& level.isFixed()) {
				if (ReportDefinition.hasPredicates(
						kpiContext.getQueryState().getFilter(level.getKey()))) {
					useDescendants = false;
					break;
				}
			}
		}
		StringBuilder t = new StringBuilder();
		if (useDescendants) {
			t.append("DESCENDANTS(");
			t.append(MDXParseUtil.addAllMember(activeMember.getUniqueName(),
					generation.getLevel()));
			t.append(",");
			t.append(h.getLastMember().getKey());
			t.append(")");

		} else {
			t.append("FILTER(");
			t.append(MDXParseUtil.makeGeneratedMembers(h, false));
			t.append(",");
			t.append(MDXParseUtil.generateParentMemberFilterUsingChild(
					generation, h.getLastMember(), activeMember));
			t.append(")");
		}

		return t.toString();
	}

}
