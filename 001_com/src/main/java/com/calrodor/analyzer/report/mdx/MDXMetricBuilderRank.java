package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.SummaryAcrossEnum;

import java.io.Serializable;
import java.util.List;

/**
 * Rank of the current tuple among its context set, ordered by resolvedFormula.
 */
public class MDXMetricBuilderRank extends
  MDXMetricBuilderWithSetIterator implements Serializable {

  private static final long serialVersionUID = -8524761095695700284L;
  
  MDXMetricBuilderRank(ReportContext context,
      Measure measure, LevelFilter level) {
    super(context, measure, level);
  }
  
  @Override
  public String endBuild(String formatString) {
    StringBuilder mdxSummaryMeasure = new StringBuilder();
    // With no non-measure hierarchies there is a single tuple.
    if (positions.size() == 0) {
      //Surrounding contexts are gone.  rank will always be 1.
      mdxSummaryMeasure.append("1");
    } else {
      //Need to make context set of values to search through.  This will either
      //be the set of CJ members on the summary axis, OR a generated context set
      //built from the CJ set and our positions.
      //Then the measure formula and the position members will be used to Rank.
      
      StringBuilder context_level = new StringBuilder();
      // At the root, any summaryAcross other than COLS ranks over the row crossjoin.
      if (level == null) {
        //ROOT level.
        if (summaryAcross == SummaryAcrossEnum.COLS) {
          context_level.append("[*CJ_COL_AXIS]");        
        } else {
          context_level.append("[*CJ_ROW_AXIS]"); 
        }
      } else {
        String querySetParent;
        // A query condition selects the metric crossjoin set instead of the native one.
        if (context.hasQueryCondition()) {
          querySetParent = "[*METRIC_CJ_SET]";
        } else {
          querySetParent = "[*NATIVE_CJ_SET]";
        }
        // The alias draws an ID before the measure name does, so this path consumes two IDs.
        String cjSetAlias = "[*RANK_CTX_SET_"+context.nextId()+"]";
        context.addFormulaAlias(cjSetAlias,
            MDXParseUtil.buildGeneratedSet(querySetParent, positions, true));
        context_level.append(MDXParseUtil.buildExists(cjSetAlias, memberNames));
      }
      
      // Shape: Rank((h1.CM,h2.CM),S,F). Passing F ranks by value instead of by set position.
      mdxSummaryMeasure.append("Rank((");
      List<String> cm = MDXParseUtil.buildCurrentMemberList(positions, null);
      boolean first = true;
      for (String s : cm) {
        if (!first) {
          mdxSummaryMeasure.append(",");
        }
        mdxSummaryMeasure.append(s);
        first = false;
      }
      mdxSummaryMeasure.append("),");
      mdxSummaryMeasure.append(context_level);
      mdxSummaryMeasure.append(",");
      mdxSummaryMeasure.append(resolvedFormula);
      mdxSummaryMeasure.append(")");
    }
    
    StringBuilder measureRef = new StringBuilder();
    measureRef.append("[Measures].");
    measureRef.append("[");
    measureRef.append("*SUMMARY_MEASURE_");
    measureRef.append(context.nextId());
    measureRef.append("]");

    String measureStr = measureRef.toString();
    context.addSolvedFormula(measureStr,
      mdxSummaryMeasure.toString(),formatString,
      MDXSolveOrderType.MDXSolveOrderTypeEnum.SMART_MEASURE);

    return measureStr;
  }
}
