/*
 * Holds the state shared by summary-measure builders. The constructor resolves the measure's
 * formula through the report context and reads its summary facet. Subclasses collect context from
 * each query axis in buildMeasure, then endBuild emits the MDX calculation and returns the name it
 * was registered under.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.QueryAxis;
import com.calrodor.analyzer.report.LevelFilter;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.SummaryAcrossEnum;
import com.calrodor.analyzer.schema.report.SummaryFacet;

import java.io.Serializable;

public abstract class MDXMetricBuilder implements Serializable {
  
  private static final long serialVersionUID = 104344958386153893L;

  String resolvedFormula;
  Measure measure;
  SummaryFacet summaryFacet;
  LevelFilter level;
  ReportContext context;
  SummaryAcrossEnum summaryAcross;
  
  MDXMetricBuilder(ReportContext context, Measure measure,
      LevelFilter level) {

    this.measure = measure;
    // The resolved formula is what subclasses place in the generated MDX, not the raw measure
    // formula.
    this.resolvedFormula = context.resolveMeasureId(measure.getFormula());
    summaryFacet = measure.getSummaryFacet();
    // Checked only when assertions are enabled; otherwise a null facet fails on the summaryAcross
    // read below.
    assert(summaryFacet != null);
    this.level = level;
    this.context = context;
    this.summaryAcross = summaryFacet.getSummaryAcrossEnum();
  }
  
  /**
   * Called per axis, accumulating state that endBuild then consumes.
   */
  abstract void buildMeasure(QueryAxis attrSet);
  abstract String endBuild(String formatString);
}
