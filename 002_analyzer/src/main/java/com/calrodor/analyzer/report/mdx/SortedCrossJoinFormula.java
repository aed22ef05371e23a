/*
 * Turns report hierarchies into an MDX set. Hierarchies before the parent level's hierarchy keep
 * their sorted axis order, and the others are replaced by aggregate calculated members. toMdx
 * skips measures and passes each hierarchy to addLevel in order. parentFound starts true when
 * there is no parent, and otherwise flips at the first hierarchy that has a level with the
 * parent's name. From then on every hierarchy gets a whole-hierarchy aggregate. memberFormulas and
 * sortedHierarchies are only ever appended to.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.AxisType2;
import com.calrodor.analyzer.report.LevelInfo2;
import com.calrodor.analyzer.report.OlapHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportDimensions;

import java.util.ArrayList;
import java.util.List;

import mondrian.olap.Member;

/**
 * Builds a cross join of aggregate member formulas, combined with the sorted
 * axis set for hierarchies that are not aggregated.
 */
public class SortedCrossJoinFormula extends ExpressionBuilder {
	
	boolean parentFound = false;
	LevelInfo2 parentHierarchy;
	AggregateType aggregateType;
	boolean useDescendants;
	List<String> memberFormulas = new ArrayList<String>();

	SortedCrossJoinFormula(ReportContext reportContext,
			ReportDimensions dimensions, AggregateType aggregateType,
			LevelInfo2 parentHierarchy, boolean useDescendants) {
		super(reportContext, dimensions);
		this.parentHierarchy = parentHierarchy;
		if (parentHierarchy == null)
			this.parentFound = true;
		this.aggregateType = aggregateType;
		this.useDescendants = useDescendants;
	}

	@Override
	public String toMdx() {
		for (OlapHierarchy hierarchy : hierarchies) {
			if (hierarchy.isMeasures())
				continue;
			addLevel(hierarchy);
		}
		return combine();
	}

	/**
	 * Adds the aggregate over the whole hierarchy.
	 */
	void addMemberFormula(ReportContext reportContext,
			OlapHierarchy hierarchy) {
		// The single returned name is wrapped in braces so it can take part in the cross join as a
		// set.
		String formula = AggregateFormulaBuilder.buildAggregate(reportContext,
				hierarchy, useDescendants, aggregateType);
		memberFormulas.add(MdxBuilder.wrapInBraces(formula));
	}

	/**
	 * Builds one aggregate per member of the parent level and lists them in braces, for example
	 * members m1 and m2 give "{n1,n2}". A level with no members gives "{}".
	 */
	void addHierarchyFormula(ReportContext reportContext, OlapHierarchy hierarchy) {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		boolean flag = true;
		for (Member member : parentHierarchy.getMembers()) {
			String formula = AggregateFormulaBuilder
					.buildAggregateForMember(reportContext, hierarchy,
							parentHierarchy, member, useDescendants,
							aggregateType);
			if (!flag)
				sb.append(",");
			sb.append(formula);
			flag = false;
		}
		sb.append("}");
		memberFormulas.add(sb.toString());
	}

    final void addLevel(OlapHierarchy hierarchy) {
		// Parent already found: aggregate the remaining hierarchies
		if (parentFound) {
			addMemberFormula(reportContext, hierarchy);
		} else if (parentHierarchy != null && hierarchy.getLevel(parentHierarchy.getName()) != null){
			// first check if we are on the parent level
			parentFound = true;
			// This is a reference comparison: when the parent is the hierarchy's default level,
			// the hierarchy stays sorted instead of being aggregated.
			if (parentHierarchy == hierarchy.getDefaultLevel()) {
				sortedHierarchies.add(hierarchy);
			} else {
				addHierarchyFormula(reportContext, hierarchy);
			}
		} else {
			sortedHierarchies.add(hierarchy);
		}
	}

	String combine() {
		String crossJoin = MdxBuilder.buildCrossJoin(memberFormulas, true);
		if (!sortedHierarchies.isEmpty()) {
			String generateSet = null;
			// The row axis uses the sorted-row set name, and every other context uses the column
			// name.
			if (dimensions.getContext() == AxisType2.ROW)
				generateSet = MdxBuilder.buildGenerateSet("[*SORTED_ROW_AXIS]",
						sortedHierarchies, true);
			else
				generateSet = MdxBuilder.buildGenerateSet("[*SORTED_COL_AXIS]",
						sortedHierarchies, true);
			StringBuffer sb = new StringBuffer();
			// The sorted set comes first and the aggregates second, which keeps the non-aggregated
			// hierarchies on the left of each tuple.
			sb.append("CrossJoin(");
			sb.append(generateSet);
			sb.append(",");
			sb.append(crossJoin);
			sb.append(")");
			crossJoin = sb.toString();
		}

		return crossJoin;
	}

}
