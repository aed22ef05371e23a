/*
 * Builds a calculated measure evaluated in the context of other members. buildMeasure adds one
 * tuple part per parent hierarchy until the builder's own level key is found, then ignores later
 * hierarchies. endBuild registers a context member that aggregates over a cached EXISTS of those
 * parts. It then registers the measure as the tuple of the measure formula and that context
 * member, and sets the context's axis.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.ReportContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculated members in the context of other members
 *
 */
class MetricContextBuilder extends MdxMeasureBuilder {

  private String parentPath;

  MetricContextBuilder(ReportContext parentContext, String kpiName, String parentPath) {
    super(parentContext, kpiName);
    this.parentPath = parentPath;
  }

  @Override
  void buildMeasure(ReportContext parentContext, AnalyzerHierarchy parentHierarchy) {
    if (excluded) {
      return;
    } else {
      // A matching key on the hierarchy's last level contributes the current member. A match on a
      // higher level contributes its ancestor, for example
      // ANCESTOR([Time].CURRENTMEMBER,[Time].[Year]).
      for (LevelFilter explicitFilter : parentHierarchy.getMembers()) {
        if (explicitFilter.getKey().equals(hierarchy.getKey())) {
          excluded = true;

          if (parentHierarchy.getLastMember().getKey().equals(hierarchy.getKey())) {
            members.add(MDXParseUtil.makeCurrentMember(parentHierarchy));
            return;
          } else {
            StringBuilder calculatedChild = new StringBuilder();
            calculatedChild.append("ANCESTOR(");
            calculatedChild.append(parentHierarchy.getName());
            calculatedChild.append(".CURRENTMEMBER,");
            calculatedChild.append(explicitFilter.getKey());
            calculatedChild.append(")");
            members.add(calculatedChild.toString());
            return;
          }
        }
      }
      // A hierarchy without the builder's level contributes its current member.
      members.add(MDXParseUtil.makeCurrentMember(parentHierarchy));
    }
  }

  @Override
  String endBuild(ReportContext parentContext) {
    String solvedName = makeMeasureMember();

    List<String> filterTuple = new ArrayList<String>();
    filterTuple.add(measureFormula);

    StringBuilder condition = new StringBuilder();
    condition.append(aggType.mdxName);
    condition.append("(");
    condition.append(MDXParseUtil.buildCachedExists("[*NATIVE_CJ_SET]", MDXParseUtil.buildTuple(members)));
    condition.append(")");
    // The name is parentPath followed by .[*METRIC_CTX_SET_ plus aggType's text, so each
    // aggregation type has its own context member.
    String contextSetName = new StringBuilder().append(parentPath).append(".[").append("*METRIC_CTX_SET_").append(aggType).append("]").toString();

    // AGG and SUM get their own solve orders; every other aggregation shares
    // MINMAXCNTAVG_CALC_MEMBER.
    MDXSolveOrderType.MDXSolveOrderTypeEnum solveOrderType;
    if(aggType == MDXConstants.AggTypeEnum.AGG){
    	solveOrderType = MDXSolveOrderType.MDXSolveOrderTypeEnum.AGG_CALC_MEMBER;
    }else if(aggType == MDXConstants.AggTypeEnum.SUM){
    	solveOrderType = MDXSolveOrderType.MDXSolveOrderTypeEnum.SUM_CALC_MEMBER;
    }else{
    	solveOrderType = MDXSolveOrderType.MDXSolveOrderTypeEnum.MINMAXCNTAVG_CALC_MEMBER;
    }
    // The context member is registered before the measure tuple that refers to it.
    parentContext.addSolvedFormula(contextSetName,condition.toString(),null,solveOrderType);
    filterTuple.add(contextSetName);

    parentContext.addSolvedFormula(solvedName, MDXParseUtil.buildTuple(filterTuple), null,
    		MDXSolveOrderType.MDXSolveOrderTypeEnum.METRIC_CONDITION_MEASURE);
    parentContext.setAxis(hierarchy.getHierarchy().getOwner().getAxis());
    return solvedName;
  }


}
