/*
 * Builds a measure that pairs the filter formula with one coordinate per hierarchy, so the filter
 * can be evaluated against ancestor aggregates. addDimension is called once per hierarchy and
 * appends to the inherited filters list. includeAll flips to true at the first hierarchy holding a
 * level named like cubeSet, and every later hierarchy then goes through addLevelFilter.
 * buildFilter must run last: it joins formula and filters into a tuple and registers it as
 * METRIC_CONDITION_MEASURE.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.LevelInfo2;
import com.calrodor.analyzer.report.OlapHierarchy;
import com.calrodor.analyzer.report.ReportContext;

import mondrian.olap.Member;

class AncestorAggregateFormula extends FilterBuilder {
	
	AncestorAggregateFormula(ReportContext reportContext, String measure) {
		super(reportContext, measure);
	}
	
	/**
	 * Adds the filter for a hierarchy relative to the filtered level.
	 */
	@Override
	void addDimension(ReportContext reportContext,
			OlapHierarchy hierarchy) {
		if (includeAll) {
			addLevelFilter(reportContext, hierarchy);
		} else { 
			// Check if the hierarchy contains the filtered level.
			for (LevelInfo2 level : hierarchy.getLevels()) {
				if (level.getName().equals(cubeSet.getName())) {
					includeAll = true;
					// Use ancestor formulas unless it is the last level
					if (!hierarchy.getLastLevel().getName().equals(cubeSet.getName())) {
						addAncestorFormulas(reportContext, hierarchy, level);
						return;
					}
					break;
				}
			}
			if (hierarchy.hasDeeperLastLevel()) {
				addAncestorFormulas(reportContext, hierarchy, 
						hierarchy.getDefaultLevel());
			} else {
				// Otherwise refer to the current member directly
				filters.add(MdxBuilder.buildCurrentMemberRef(hierarchy));
			}
		}
	}
	
	/**
	 * Defines one per-member aggregate for each member of parent. It then adds a coordinate that
	 * climbs from the current member to its ancestor at parent's level and selects that ancestor's
	 * calculated child named by buildContextMemberName.
	 */
	void addAncestorFormulas(ReportContext reportContext,
			OlapHierarchy hierarchy, LevelInfo2 parent) {
		for (Member member : parent.getMembers()) {
			AggregateFormulaBuilder.buildAggregateForMember(reportContext, 
					hierarchy, parent, member, nativeEval, aggType);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("Ancestor(");
		sb.append(hierarchy.getName());
		sb.append(".CurrentMember,");
		sb.append(parent.getName());
		sb.append(")");
		sb.append(".CalculatedChild(\"");
		sb.append(MdxBuilder.buildContextMemberName(nativeEval, aggType));
		sb.append("\")");
		filters.add(sb.toString());
	}

	@Override
	String buildFilter(ReportContext reportContext) {
		// Example: formula [Measures].[X] with filters A and B gives "([Measures].[X],A,B)".
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		sb.append(formula);
		for (String filter : filters) {
			sb.append(",");
			sb.append(filter);
		}
		sb.append(")");
		String name = MdxBuilder.buildMeasureMember(formula, nativeEval, aggType);
		reportContext.addMemberDefinition(name, sb.toString(), null,
				CalcMemberKind.METRIC_CONDITION_MEASURE);
		return name;
	}	
}
