/*
 * Abstract base for builders that turn the report's dimensions into one MDX expression string
 * through buildExpression. The constructor stores the context, the dimensions object and its
 * hierarchy list for subclasses.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.OlapHierarchy;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportDimensions;

import java.util.ArrayList;
import java.util.List;

abstract class ExpressionBuilder{

  ReportContext reportContext;
  
  ReportDimensions dimensions;
  
  List<OlapHierarchy> dimensionList = new ArrayList<OlapHierarchy>();
  /**
   * Starts empty. Nothing in this class adds to it.
   */
  List<OlapHierarchy> extraDimensions = new ArrayList<OlapHierarchy>();

  ExpressionBuilder(ReportContext reportContext2,
      ReportDimensions dimensions2) {
    this.reportContext = reportContext2;
    // The empty list from the initializer is replaced by the list that getDimensions returns.
    dimensionList = dimensions2.getDimensions();
    this.dimensions = dimensions2;
  }

  abstract String buildExpression();

}
