/*
 * Builds the measure that a metric sort evaluates: the measure formula as a tuple with one member
 * per hierarchy. Column-axis hierarchies whose attribute has a sort formula contribute a child
 * context member or the sort formula itself. Every other hierarchy gets the base class's aggregate
 * member. endBuild registers the tuple under one fixed measure name.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.QueryAxis;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.schema.report.Attribute;

import java.util.List;

import org.olap4j.metadata.Member;

public class MDXMetricSortBuilder extends MdxMeasureBuilder {
  
  MDXMetricSortBuilder(ReportContext context, String fomula) {
    super(context, fomula);
    // Uses the first aggregation type of the context's sort measure, defaulting to AGG when none
    // is listed.
    List<MDXConstants.AggTypeEnum> l = ReportDefinition.getAggTypes(context.getSortMeasure());
    this.aggType = l.size() == 0 ? MDXConstants.AggTypeEnum.AGG : l.get(0);
  }

  @Override
  public void buildMeasure(ReportContext context, AnalyzerHierarchy hierarchy) {
    /* We are only interested if the attribute for the hierarchy is on the column axis.
     * If the attribute has a sort formula, add either the matching member on this path
     * or the sort formula itself; otherwise the aggregate member is added.
     */
    boolean outOfBoundMember = false;
    // Hierarchies without an owner, or not on the column axis, always fall through to the
    // aggregate member.
    if ((hierarchy.getOwner() != null) &&
        (hierarchy.getOwner().getAxis() == QueryAxis.AxisType.COLUMN)) {
      LevelFilter lf = hierarchy.getDefaultMember();
      Attribute attribute = report.findColumnAttribute(lf.getKey());
      if (attribute.getSortFormula() != null) {
        outOfBoundMember = true;
        // Above the leaf, the sort formula must equal a member's unique name. If none matches, the
        // hierarchy adds nothing, and the aggregate member is still skipped because
        // outOfBoundMember is already true.
        if (lf != hierarchy.getLastMember()) {
          for (Member m : lf.getMembers()) {
            if (m.getUniqueName().equals(attribute.getSortFormula())) {
              String memberName = MDXContextMemberBuilder.addChildContextMember(
                  context, hierarchy, lf, m, showAll, aggType, false);
              members.add(memberName);
              break;
            }
          }
        } else {
          // At the leaf level the sort formula text itself is the tuple member.
          members.add(attribute.getSortFormula());
        }
      }
    }
    
    if (!outOfBoundMember) {
      // Whether the report has a query condition is passed on to the aggregate member.
      super.addAggregateMember(context, hierarchy, context.hasQueryCondition());
    }   
  }
  
  @Override
  public String endBuild(ReportContext context) {
    StringBuilder mdxParent = new StringBuilder();
    // Example: formula [Measures].[Sales] with members A and B gives ([Measures].[Sales],A,B).
    mdxParent.append("(");
    mdxParent.append(this.measureFormula);
    for (String s : members) {
      mdxParent.append(",");
      mdxParent.append(s);
    }
    mdxParent.append(")");
    // Fixed name with no format string and METRIC_CONDITION_MEASURE solve order; every sort build
    // registers under this same name.
    context.addSolvedFormula("[Measures].[*SORTED_MEASURE]",
        mdxParent.toString(), null,
        MDXSolveOrderType.MDXSolveOrderTypeEnum.METRIC_CONDITION_MEASURE);
    
    return "[Measures].[*SORTED_MEASURE]";
  }

}
