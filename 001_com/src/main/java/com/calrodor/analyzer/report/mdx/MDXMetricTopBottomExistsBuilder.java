/*
 * Builds a rank measure for a top/bottom setting that sorts by a separate context member, not by
 * the collected members directly. buildMeasure gathers current-member references until the ranked
 * level's hierarchy is reached and then ignores later hierarchies. endBuild registers two formulas
 * in order. The first is a context member that aggregates the measure over a cached EXISTS of the
 * collected tuple. The second is RANK(parentMember, ORDER(set,(measure, context
 * member),BASC|BDESC)). It also sets the context's axis from the ranked hierarchy's owner.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.schema.report.TopBottom;
import com.calrodor.analyzer.schema.report.TopBottomEnum;

import java.io.Serializable;

public class MDXMetricTopBottomExistsBuilder extends MdxMeasureBuilder
		implements Serializable {
	private static final long serialVersionUID = -2719386002190002838L;

	private TopBottomEnum type;

	String parentMember;

	private ReportDefinition measureContext;

	private AnalysisContext reportContent;

	private com.calrodor.analyzer.service.impl.AnalysisAreaManager areaManager;

	/**
	 * Becomes false when the ranked hierarchy has an earlier explicit level or more than one tuple
	 * part has been collected; in that case ORDER is inlined into RANK.
	 */
	private boolean inlineSet = true;

	/**
	 * Prefix for the context member's unique name.
	 */
	private String parentPath;

	MDXMetricTopBottomExistsBuilder(ReportContext parentContext,
			String kpiName,
			com.calrodor.analyzer.service.impl.AnalysisAreaManager areaManager,
			String parentPath) {
		super(parentContext, kpiName);
		this.parentPath = parentPath;
		TopBottom topBottomFilter = parentContext.getQueryState().getTopBottom();
		this.aggType = parentContext.getAggType(topBottomFilter.getFormula());
		this.type = topBottomFilter.getType();
		measureContext = parentContext.getSpec();
		this.areaManager = areaManager;
		parentMember = MDXParseUtil.getParentCurrentMember(hierarchy);
		this.reportContent = parentContext.getContent();

		this.validateNoTopNFilterSplitsHierarchy(parentContext, hierarchy,
				areaManager);
	}

	@Override
	public void buildMeasure(ReportContext parentContext,
			AnalyzerHierarchy parentHierarchy) {
		// Unlike the aggregate path of the other builders, later hierarchies are skipped entirely
		// here.
		if (excluded) {
			return;
		} else {
			for (LevelFilter explicitFilter : parentHierarchy
					.getExplicitMembers()) {
				if (explicitFilter.getKey().equals(hierarchy.getKey())) {
					excluded = true;
					LevelFilter previous = parentHierarchy
							.getPreviousExplicitMember(hierarchy);
					// With an earlier explicit level, the ranked hierarchy contributes its parent
					// current member and aliasing is turned off; otherwise it contributes its
					// current member.
					if (previous != null) {
						inlineSet = false;
						members.add(MDXParseUtil
								.getParentCurrentMember(hierarchy));
					} else {
						members.add(MDXParseUtil
								.makeCurrentMember(parentHierarchy));
					}
					return;
				}
			}
			members.add(MDXParseUtil.makeCurrentMember(parentHierarchy));
		}
	}

	private String getTopBottomSet(ReportContext parentContext) {
		// For example, two hierarchies each adding a current member give size 2, so ORDER is
		// inlined.
		if (members.size() > 1)
			inlineSet = false;

		StringBuilder output = new StringBuilder();

		// The earlier explicit level is looked up from the builder's own hierarchy, independent of
		// the buildMeasure calls.
		LevelFilter previous = hierarchy.getHierarchy()
				.getPreviousExplicitMember(hierarchy);
		String generateExists;
		if (previous != null) {
			generateExists = MDXParseUtil.getParentCurrentMember(previous);
		} else {
			generateExists = MDXParseUtil.makeCurrentMember(hierarchy
					.getHierarchy());
		}
		output.append("GENERATE(");
		// The base set is wrapped in EXISTS only when an earlier level exists; otherwise the whole
		// [*NATIVE_CJ_SET] is ranked.
		if (previous != null) {
			output.append("EXISTS([*NATIVE_CJ_SET]," + generateExists + ")");
		} else {
			output.append("[*NATIVE_CJ_SET]");
		}
		output.append(",{").append(parentMember).append("}");
		output.append(")");

		String result = output.toString();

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
		if (type == TopBottomEnum.BOTTOM) {
			topBottomSet = "[*BOTTOM_SET]";
		} else {
			topBottomSet = "[*TOP_SET]";
		}

		StringBuilder condition = new StringBuilder();
		// The name is parentPath followed by .[*TOPBOTTOM_CTX_SET_ plus aggType's text and a
		// closing bracket, so each aggregation type gets its own context member.
		String contextSetName = new StringBuilder().append(parentPath).append(".[")
				.append("*TOPBOTTOM_CTX_SET_").append(aggType).append("]").toString();

		// The sort tuple is the measure formula plus the context member; the collected members
		// feed only the context member's condition.
		order.append(",");
		order.append(contextSetName);

		order.append("),");

		if (type == TopBottomEnum.BOTTOM) {
			order.append("BASC");
		} else {
			order.append("BDESC");
		}
		order.append(")");

		// The condition applies aggType.mdxName to a cached EXISTS of [*NATIVE_CJ_SET] against the
		// tuple of collected members.
		condition.append(aggType.mdxName);
		condition.append("(");
		condition.append(MDXParseUtil.buildCachedExists("[*NATIVE_CJ_SET]",
				MDXParseUtil.buildTuple(members)));
		condition.append(")");

		MDXSolveOrderType.MDXSolveOrderTypeEnum solveOrderType;
		// AGG maps to AGG_CALC_MEMBER and SUM to SUM_CALC_MEMBER; every other aggregation shares
		// MINMAXCNTAVG_CALC_MEMBER.
		if (aggType == MDXConstants.AggTypeEnum.AGG) {
			solveOrderType = MDXSolveOrderType.MDXSolveOrderTypeEnum.AGG_CALC_MEMBER;
		} else if (aggType == MDXConstants.AggTypeEnum.SUM) {
			solveOrderType = MDXSolveOrderType.MDXSolveOrderTypeEnum.SUM_CALC_MEMBER;
		} else {
			solveOrderType = MDXSolveOrderType.MDXSolveOrderTypeEnum.MINMAXCNTAVG_CALC_MEMBER;
		}

		// The context member is registered before the rank measure that refers to it.
		parentContext.addSolvedFormula(contextSetName, condition.toString(),
				null, solveOrderType);
		parentContext.setAxis(hierarchy.getHierarchy().getOwner().getAxis());

		// Only an unrestricted single-part set is registered under the alias; otherwise ORDER
		// appears in full inside RANK.
		if (inlineSet == true) {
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
