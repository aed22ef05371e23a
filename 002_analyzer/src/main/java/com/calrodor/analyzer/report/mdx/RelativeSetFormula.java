package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.DimensionOrderComparator2;
import com.calrodor.analyzer.report.LevelInfo2;
import com.calrodor.analyzer.report.OlapHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportDimensions;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a set relative to a parent level: hierarchies left of the parent are
 * cross joined with aggregated members, and hierarchies further right use
 * their default members.
 */
public class RelativeSetFormula extends ExpressionBuilder {
	boolean initialized = false;
	boolean noParent = false;
	LevelInfo2 parentMember;
	AggregateType aggregateType;
	boolean useDescendants;
	List<OlapHierarchy> leftMembers = new ArrayList<OlapHierarchy>();
	List<OlapHierarchy> orderedMembers = new ArrayList<OlapHierarchy>();
	List<OlapHierarchy> candidateMembers = new ArrayList<OlapHierarchy>();
	List<String> unionParts = new ArrayList<String>();
	List<String> crossParts = new ArrayList<String>();

	List<OlapHierarchy> crossMembers = new ArrayList<OlapHierarchy>();
	DimensionOrderComparator2 comparator = new DimensionOrderComparator2(
			reportContext);

	/**
	 * A null parent level means the first non-measure hierarchy is the one aggregated.
	 */
	RelativeSetFormula(ReportContext reportContext,
			ReportDimensions dimensions, AggregateType aggregateType,
			LevelInfo2 parentHierarchy, boolean useDescendants) {
		super(reportContext, dimensions);
		this.parentMember = parentHierarchy;
		if (parentHierarchy == null)
			this.noParent = true;
		this.aggregateType = aggregateType;
		this.useDescendants = useDescendants;
	}

	@Override
	public String toMdx() {
		// splitMembers appends to the lists without clearing them, so each call to toMdx adds to
		// earlier results.
		splitMembers();
		return combine();
	}

	/**
	 * Sorts the non-measure hierarchies into left, union and cross parts by
	 * their position relative to the parent.
	 */
	void splitMembers() {
		// candidateMembers must be complete before the split loop, since every aggregate list is
		// built over all of them.
		for (OlapHierarchy hierarchy : hierarchies) {
			if (hierarchy.isMeasures()) {
				continue;
			}
			candidateMembers.add(hierarchy);
		}
		OlapHierarchy parentHierarchy = null;
		int result = 0;
		boolean foundParent = false;
		if (parentMember == null) {
			// without a parent the first hierarchy is aggregated
			foundParent = true;
			// With no parent, result counts up from 0, so the first hierarchy gets 1 and is
			// aggregated. Later ones get 2, 3 and so on and fall through to default members.
			result = 0;
		} else {
			parentHierarchy = parentMember.getHierarchy();
			result = -1;
		}
		for (OlapHierarchy hierarchy : candidateMembers) {
			if (parentHierarchy == null) {
				result++;
			} else {
				// With a parent, result is the ordinal distance from the parent hierarchy. For
				// example, ordinals 3 and 2 give 1.
				result = hierarchy.computeOrdinal(reportContext)
						- parentHierarchy.computeOrdinal(reportContext);
			}
			// First case: hierarchy occurs before parent.
			if (result < 0) {
				leftMembers.add(hierarchy);
				orderedMembers.add(hierarchy);
			}
			// Second case: hierarchy is same as parent.
			else if (result == 0) {
				if (parentMember == hierarchy.getDefaultLevel()) {
					// Parent is the default level; keep the hierarchy as is.
					foundParent = true;
					leftMembers.add(hierarchy);
					orderedMembers.add(hierarchy);
				} else {
					// orderedMembers holds only the hierarchies already placed to the left, and
					// the aggregate is cross joined over them.
					unionParts.addAll(AggregateFormulaBuilder.buildAggregateList(
							reportContext, hierarchy, parentMember,
							orderedMembers, candidateMembers, useDescendants,
							aggregateType));
				}
			}
			// Third case: hierarchy is one below a found parent.
			else if (result == 1 && foundParent) {
				// This branch runs only when the parent is the default level of its hierarchy, or
				// when there is no parent. Otherwise the next hierarchy falls into the
				// default-member case.
				unionParts.addAll(AggregateFormulaBuilder.buildAggregateList(
						reportContext, hierarchy, parentMember,
						orderedMembers, candidateMembers, useDescendants,
						aggregateType));
			}
			// Fourth case: any other hierarchy uses its default member.
			else {
				crossMembers.add(hierarchy);
				crossParts.add(AggregateFormulaBuilder.buildDefaultMember(
						reportContext, hierarchy));
			}
		}
	}

	String leftFormula(ReportContext reportContext) {
		return MdxBuilder.buildCrossJoinSet(reportContext, leftMembers, false);
	}

	/**
	 * Joins the aggregate names as "{a, b}". An empty list gives "{}".
	 */
	String unionFormula() {
		String result = "{";
		boolean first = true;
		for (String name : unionParts) {
			if (first)
				first = false;
			else
				result += ", ";
			result += name;
		}
		result += "}";
		return result;
	}

	String crossFormula() {
		return MdxBuilder.buildTupleSet(crossParts);
	}

	public void addLevel(OlapHierarchy hierarchy) {
	}

	/**
	 * Builds (left × union) × default-member tuples. Each cross join is skipped when its left side
	 * is empty.
	 */
	String combine() {
		String unionFormula = unionFormula();
		String rightFormula = null;
		if (leftMembers.isEmpty())
			rightFormula = unionFormula;
		else {
			List<String> members = new ArrayList<String>();
			members.add(leftFormula(reportContext));
			members.add(unionFormula);
			rightFormula = MdxBuilder.buildCrossJoin(members, false);
		}
		if (crossMembers.isEmpty())
			return rightFormula;
		else {
			String crossFormula = crossFormula();
			List<String> members = new ArrayList<String>();
			members.add(rightFormula);
			members.add(crossFormula);
			return MdxBuilder.buildCrossJoin(members, false);
		}
	}
}
