/*
 * Builds a running-sum measure from the positions and member names gathered by the set-iterator
 * base. endBuild sums the resolved formula over the head of a sorted axis set, filtered to the
 * collected members, up to the current tuple's rank in that set. When no positions were gathered,
 * the measure is just the formula.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.SummaryAcrossEnum;

import java.io.Serializable;
import java.util.List;

public class MDXMetricBuilderRSUM extends
    MDXMetricBuilderWithSetIterator implements Serializable {

  private static final long serialVersionUID = 5657334401853220251L;
  
  MDXMetricBuilderRSUM(ReportContext context,
      Measure measure, LevelFilter level) {
    super(context, measure, level);
  }
  
  @Override
  public String endBuild(String formatString) {
    // The ID is taken before the formula is built, so the measure name does not depend on any IDs
    // consumed while building.
    String measureId = context.nextId();
    
    StringBuilder mdxSummaryMeasure = new StringBuilder();
    if (positions.size() == 0) {
      //Surrounding contexts are gone.  No summary measure needed.
      mdxSummaryMeasure.append(resolvedFormula);
    } else {
      //Need to SUM across positions already existing, from the given context.
      String cj;
      // Explicit COLS or ROWS picks the axis. Otherwise columns are used if the primary axis holds
      // the summary facet's break attribute, and rows if not.
      if (summaryAcross == SummaryAcrossEnum.COLS) {
        cj = "[*SORTED_COL_AXIS]";
      } else if (summaryAcross == SummaryAcrossEnum.ROWS) {
        cj = "[*SORTED_ROW_AXIS]";
      } else if (context.getPrimaryAxis().getAttribute(summaryFacet.getBreakAttributeFormula()) != null) {
        cj = "[*SORTED_COL_AXIS]";
      } else {
        cj = "[*SORTED_ROW_AXIS]";
      }
      // One EXISTS set serves as both HEAD source and RANK set, so the rank counts positions in
      // the same filtered order. Example: rank 3 takes the first 3 tuples and sums the formula
      // over them.
      String exists = MDXParseUtil.buildExists(cj, memberNames);
      
      mdxSummaryMeasure.append("SUM(HEAD(");
      mdxSummaryMeasure.append(exists);
      mdxSummaryMeasure.append(",RANK((");
      // The current members of all positions, comma-joined, form the tuple whose rank is taken.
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
      mdxSummaryMeasure.append(exists);
      mdxSummaryMeasure.append(")),");
      mdxSummaryMeasure.append(resolvedFormula);
      mdxSummaryMeasure.append(")");
    }
    StringBuilder measureRef = new StringBuilder();
    measureRef.append("[Measures].");
    measureRef.append("[");
    measureRef.append("*SUMMARY_MEASURE_");
    measureRef.append(measureId);
    measureRef.append("]");
    
    String measureStr = measureRef.toString();
    // Registered with SMART_MEASURE solve order under the ID reserved at the start.
    context.addSolvedFormula(measureStr,
      mdxSummaryMeasure.toString(),formatString,
      MDXSolveOrderType.MDXSolveOrderTypeEnum.SMART_MEASURE);
    
    return measureStr;
  }
}
