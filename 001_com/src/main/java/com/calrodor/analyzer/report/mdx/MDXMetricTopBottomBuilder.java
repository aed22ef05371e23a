/*
 * Builds a rank measure for the report's top/bottom setting. The constructor reads the ranking
 * type and aggregation from the query state. buildMeasure walks the parent hierarchies and
 * collects current-member references. endBuild emits RANK(parentMember,
 * ORDER(set,(measure,...),BASC|BDESC)) and registers it as a solved formula. The ordered set is
 * GENERATE over [*NATIVE_CJ_SET], limited by the collected restriction members. When any
 * restriction exists, the ORDER expression is inlined into RANK instead of being registered under
 * the [*TOP_SET] or [*BOTTOM_SET] alias.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportException;
import com.calrodor.analyzer.schema.report.TopBottom;
import com.calrodor.analyzer.schema.report.TopBottomEnum;
import com.calrodor.analyzer.service.LocalizationService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MDXMetricTopBottomBuilder extends MdxMeasureBuilder implements
		Serializable {

	private static final long serialVersionUID = -2719386002190002838L;

	TopBottomEnum type;

	String parentMember;

	private ReportDefinition measureContext;

	private AnalysisContext reportContent;

	private com.calrodor.analyzer.service.impl.AnalysisAreaManager areaManager;

	/**
	 * Stays true until getTopBottomSet finds at least one restriction member; it decides between
	 * the alias and inlining in endBuild.
	 */
	boolean inlineSet = true;

	/**
	 * Current-member references passed to buildExists to narrow the set being ranked.
	 */
	private List<String> topBottomMembers;

	MDXMetricTopBottomBuilder(ReportContext parentContext, String kpiName,
			com.calrodor.analyzer.service.impl.AnalysisAreaManager areaManager) {
		super(parentContext, kpiName);
		TopBottom topBottomFilter = parentContext.getQueryState().getTopBottom();
		this.aggType = parentContext.getAggType(topBottomFilter.getFormula());
		this.type = topBottomFilter.getType();
		measureContext = parentContext.getSpec();
		this.areaManager = areaManager;
		this.topBottomMembers = new ArrayList<String>();
		parentMember = MDXParseUtil.getParentCurrentMember(hierarchy);
		this.reportContent = parentContext.getContent();

		this.validateNoTopNFilterSplitsHierarchy(parentContext, hierarchy,
				areaManager);
	}

	@Override
	public void buildMeasure(ReportContext parentContext,
			AnalyzerHierarchy parentHierarchy) {
		// After the ranked hierarchy has been handled, any later hierarchy adds an aggregate
		// member.
		if (excluded) {
			addAggregateMember(parentContext, parentHierarchy, false);
		} else {
			LocalizationService localizationService = areaManager
					.getLocalizationService();
			for (LevelFilter explicitFilter : parentHierarchy
					.getExplicitMembers()) {
				if (explicitFilter.getKey().equals(hierarchy.getKey())) {
					excluded = true;
					// When an explicit level comes before the ranked one, its parent current
					// member is added as a restriction on the ranked set.
					LevelFilter previous = parentHierarchy
							.getPreviousExplicitMember(hierarchy);
					if (previous != null) {
						topBottomMembers.add(MDXParseUtil
								.getParentCurrentMember(previous));
					}
					// Rejects the report with a localized ReportException naming both attributes
					// when a fixed level deeper than the ranked level (greater sort depth) has
					// filter predicates.
					for (LevelFilter member : parentHierarchy.getMembers()) {
						if (member.getSortDepth() > explicitFilter
								.getSortDepth()
								&& member.isFixed()
								&& ReportDefinition.hasPredicates(parentContext
										.getQueryState().getFilter(member.getKey()))) {
							throw new ReportException(localizationService
									.getString(
											"ReportErrorTopBottomChangeUndone",
											getAttributeLabel(hierarchy.getKey(),
													parentContext, areaManager),
											getAttributeLabel(member.getKey(),
													parentContext, areaManager)));
						}
					}
					// The ranked hierarchy adds nothing to the ORDER tuple.
					return;
				}
			}
			// A hierarchy without the ranked level both restricts the set and joins the ORDER
			// tuple through its current member.
			topBottomMembers.add(MDXParseUtil.makeCurrentMember(parentHierarchy));
			members.add(MDXParseUtil.makeCurrentMember(parentHierarchy));
		}
	}

	String getTopBottomSet(ReportContext parentContext) {

		StringBuilder set = new StringBuilder();
		set.append("GENERATE(");
		set.append(MDXParseUtil.buildExists("[*NATIVE_CJ_SET]", topBottomMembers));
		set.append(",{").append(parentMember).append("}");
		set.append(")");
		// This side effect must happen before endBuild reads inlineSet; endBuild calls this method
		// first, while it builds ORDER.
		if (topBottomMembers.size() > 0)
			inlineSet = false;

		String result = set.toString();

		if (parentContext.getQueryState().getConditions() != null) {
			result = MdxMeasureBuilder.applyConditionsMDX(result, parentContext);
		}
		return result;

	}

	@Override
	public String endBuild(ReportContext parentContext) {

		StringBuilder rank = new StringBuilder();
		rank.append("RANK(");
		rank.append(parentMember);
		rank.append(",");
		StringBuilder order = new StringBuilder();
		order.append("ORDER(");
		order.append(getTopBottomSet(parentContext));
		order.append(",(");
		order.append(measureFormula);

		String topBottomSet;
		// BOTTOM selects the bottom alias and BASC; any other type selects the top alias and
		// BDESC.
		if (type == TopBottomEnum.BOTTOM) {
			topBottomSet = "[*BOTTOM_SET]";
		} else {
			topBottomSet = "[*TOP_SET]";
		}

		// For example, measureFormula M and members [A] give "ORDER(set,(M,A),BDESC)" for a top
		// ranking.
		for (String kpi : members) {
			order.append(",");
			order.append(kpi);
		}
		order.append("),");

		if (type == TopBottomEnum.BOTTOM) {
			order.append("BASC");
		} else {
			order.append("BDESC");
		}
		order.append(")");
		// An unrestricted set is registered once as an alias and referenced by name; a restricted
		// set is written out in full inside RANK.
		if (inlineSet) {
			parentContext
					.addFormulaAlias(topBottomSet, order.toString());
			rank.append(topBottomSet);
		} else {
			rank.append(order);
		}
		rank.append(")");
		String solvedName = MDXParseUtil.makeTopBottomMeasure(parentContext,
				parentContext.getQueryState());
		parentContext.addSolvedFormula(
				solvedName,
				rank.toString(),
				null,
				MDXSolveOrderType.MDXSolveOrderTypeEnum.METRIC_CONDITION_MEASURE);

		return solvedName;

	}

}
