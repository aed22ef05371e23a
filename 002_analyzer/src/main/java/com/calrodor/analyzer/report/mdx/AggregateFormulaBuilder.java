/*
 * Registers calculated-member formulas such as Sum(...) or Aggregate(...) in the ReportContext and
 * returns the member names that refer to them. Every builder first derives a name from the
 * hierarchy or member, the descendants flag and the aggregate type. It then skips registration if
 * the context already holds a definition under that name, so repeated calls share one definition.
 * The recorded kind depends on slicer membership and the aggregate type, and the offset stored
 * with each definition is the hierarchy's ordinal in the report. Set builders in this package
 * embed the returned names in larger cross-join and union expressions.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.FilterMode;
import com.calrodor.analyzer.report.LevelInfo2;
import com.calrodor.analyzer.report.OlapHierarchy;
import com.calrodor.analyzer.report.ReportContext;

import java.util.ArrayList;
import java.util.List;

import mondrian.olap.Member;

/**
 * Builds calculated member formulas that aggregate hierarchy members.
 */
public class AggregateFormulaBuilder {

	/**
	 * Returns the name of a calculated member that applies aggType over the whole hierarchy. With
	 * useDescendants the argument comes from buildMembersOf; otherwise it is the hierarchy's
	 * metric or native members, or for AGG possibly the all member alone.
	 */
	static String buildAggregate(ReportContext reportContext,
			OlapHierarchy hierarchy, boolean useDescendants,
			AggregateType aggType) {
		// Slicer membership wins over the aggregate type: a slicer hierarchy gets
		// SLICER_FILTER_CALC_MEMBER even for MIN or MAX. SUM and AGG share one kind, and AVG, CNT,
		// MAX and MIN share the other.
		CalcMemberKind kind = null;
		if (reportContext.getQueryMetadata().getSlicerMembers()
				.containsKey(hierarchy.getName())) {
			kind = CalcMemberKind.SLICER_FILTER_CALC_MEMBER;
		} else if (aggType == AggregateType.SUM || aggType == AggregateType.AGG)
			kind = CalcMemberKind.SUMAGG_CALC_MEMBER;
		else
			kind = CalcMemberKind.MINMAXCNTAVG_CALC_MEMBER;
		String name = null;
		// Only the EXISTS filter mode names the member with buildMemberPath; every other mode uses
		// buildTotalMemberPath.
		if (reportContext.getFilterMode() == FilterMode.EXISTS) {
			name = MdxBuilder.buildMemberPath(hierarchy.getName(),
					useDescendants, aggType);
		} else {
			name = MdxBuilder.buildTotalMemberPath(hierarchy.getName(),
					useDescendants, aggType);
		}
		// An existing definition under this name is returned unchanged, so the first call's
		// arguments decide the formula for that name in this context.
		if (reportContext.getMemberDefinition(name) != null) {
			return name;
		}
		int offset = hierarchy.computeOrdinal(reportContext);
		String uniqueName = null;
		StringBuffer sb = new StringBuffer();
		// For example, SUM yields "Sum(" + argument + ")" and AGG yields "Aggregate(" + argument +
		// ")".
		sb.append(aggType.shortName);
		sb.append("(");
		if (useDescendants)
			uniqueName = MdxBuilder.buildMembersOf(hierarchy, aggType);
		else {
			uniqueName = MdxBuilder
					.buildMetricOrNativeMembers(hierarchy, false);
			// Aggregate over the all member when no calculated-member
			// hierarchy is at or after this hierarchy's position.
			OlapHierarchy calcMemberHierarchy = reportContext.getQueryMetadata()
					.getCalcHierarchy();
			// Worked case: AGG on a visible hierarchy at ordinal 3 that has an all member, with
			// suppress-empty off and the calculation hierarchy at ordinal 1. Because 1 < 3, the
			// argument becomes the all member in braces instead of the native member set.
			if (aggType == AggregateType.AGG && hierarchy.isVisible()
					&& hierarchy.getAllMemberName() != null
					&& !reportContext.getQueryMetadata().isSuppressEmpty()
					&& (calcMemberHierarchy == null || calcMemberHierarchy
							.computeOrdinal(reportContext) < offset)) {
				uniqueName = MdxBuilder.wrapInBraces(hierarchy
						.getAllMemberName());
			}
		}
		sb.append(uniqueName);
		sb.append(")");
		reportContext.addMemberDefinitionWithOffset(name, sb.toString(), null,
				kind, offset);
		return name;
	}

	/**
	 * Works like buildAggregate, but scoped to one member of the parent level. The name comes from
	 * the member's unique name, so each member gets its own definition. The slicer check still
	 * uses the hierarchy name.
	 */
	static String buildAggregateForMember(ReportContext reportContext,
			OlapHierarchy hierarchy, LevelInfo2 parent, Member member,
			boolean useDescendants, AggregateType aggType) {
		CalcMemberKind kind = null;
		if (reportContext.getQueryMetadata().getSlicerMembers()
				.containsKey(hierarchy.getName())) {
			kind = CalcMemberKind.SLICER_FILTER_CALC_MEMBER;
		} else if (aggType == AggregateType.SUM || aggType == AggregateType.AGG) {
			kind = CalcMemberKind.SUMAGG_CALC_MEMBER;
		} else
			kind = CalcMemberKind.MINMAXCNTAVG_CALC_MEMBER;
		String name = null;
		if (reportContext.getFilterMode() == FilterMode.EXISTS) {
			name = MdxBuilder.buildMemberPath(member.getUniqueName(),
					useDescendants, aggType);
		} else { 
			name = MdxBuilder.buildTotalMemberPath(member.getUniqueName(),
					useDescendants, aggType);
		}
		if (reportContext.getMemberDefinition(name) != null) {
			return name;
		}
		int offset = hierarchy.computeOrdinal(reportContext);
		String uniqueName = null;
		StringBuffer sb = new StringBuffer();
		sb.append(aggType.shortName);
		sb.append("(");
		// With descendants the argument is Descendants(member, lastLevelName). For AGG this is
		// then replaced by the member alone in braces.
		if (useDescendants) {
			StringBuffer descendants = new StringBuffer();
			descendants.append("Descendants(");
			descendants.append(member.getUniqueName());
			descendants.append(",");
			descendants.append(hierarchy.getLastLevel().getName());
			descendants.append(")");
			uniqueName = descendants.toString();
			if (aggType == AggregateType.AGG)
				uniqueName = MdxBuilder.wrapInBraces(member.getUniqueName());
		} else {
			uniqueName = MemberExpressionBuilder.buildMemberExpr(member, parent,
					hierarchy, reportContext);
			// Without descendants, AGG on a visible hierarchy with suppress-empty off also uses
			// just the member in braces. Otherwise the expression from buildMemberExpr relative to
			// parent is kept.
			if (aggType == AggregateType.AGG && hierarchy.isVisible()
					&& !reportContext.getQueryMetadata().isSuppressEmpty()) {
				uniqueName = MdxBuilder.wrapInBraces(member.getUniqueName());
			}
		}
		sb.append(uniqueName);
		sb.append(")");
		reportContext.addMemberDefinitionWithOffset(name, sb.toString(), null,
				kind, offset);
		return name;
	}

	/**
	 * Registers the hierarchy's default member name once, as a DEFAULT_CALC_MEMBER under a
	 * reference name, and returns that reference.
	 */
	static String buildDefaultMember(ReportContext reportContext,
			OlapHierarchy hierarchy) {
		String name = MdxBuilder.buildDefaultMemberRef(hierarchy.getName());
		if (reportContext.getMemberDefinition(name) == null) {
			reportContext.addMemberDefinition(name,
					hierarchy.getDefaultMemberName(), null,
					CalcMemberKind.DEFAULT_CALC_MEMBER);
		}
		return name;
	}

	/**
	 * Never assigns the slicer kind, and always names members with buildTotalMemberPath whatever
	 * the filter mode. It returns one name when parent is null or belongs to another hierarchy,
	 * and otherwise one name per parent member, in member order.
	 */
	static List<String> buildAggregateList(ReportContext reportContext,
			OlapHierarchy hierarchy, LevelInfo2 parent,
			List<OlapHierarchy> left, List<OlapHierarchy> all,
			boolean useDescendants, AggregateType aggType) {
		CalcMemberKind kind = null;
		if (aggType == AggregateType.SUM || aggType == AggregateType.AGG)
			kind = CalcMemberKind.SUMAGG_CALC_MEMBER;
		else
			kind = CalcMemberKind.MINMAXCNTAVG_CALC_MEMBER;
		List<String> result = new ArrayList<String>();
		int offset = hierarchy.computeOrdinal(reportContext);
		// The hierarchies are compared by reference, not by name.
		if (parent == null || parent.getHierarchy() != hierarchy) {
			String name = MdxBuilder.buildTotalMemberPath(hierarchy.getName(),
					useDescendants, aggType);
			result.add(name);
			if (reportContext.getMemberDefinition(name) == null) {
				StringBuffer sb = new StringBuffer(aggType.shortName);
				sb.append("(");
				sb.append(MdxBuilder.buildNativeCrossJoin(reportContext, left,
						null, all, useDescendants, aggType));
				sb.append(")");
				reportContext.addMemberDefinitionWithOffset(name,
						sb.toString(), null, kind, offset);
			}
		} else {
			// A parent with no members yields an empty list and registers nothing.
			for (Member member : parent.getMembers()) {
				String name = MdxBuilder.buildTotalMemberPath(
						member.getUniqueName(), useDescendants, aggType);
				result.add(name);
				if (reportContext.getMemberDefinition(name) == null) {
					StringBuffer sb = new StringBuffer(aggType.shortName);
					sb.append("(");
					sb.append(MdxBuilder.buildNativeCrossJoin(reportContext,
							left, member, all, useDescendants, aggType));
					sb.append(")");
					reportContext.addMemberDefinitionWithOffset(name,
							sb.toString(), null, kind, offset);
				}
			}
		}
		return result;
	}
}
