package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.report.AnalyzerHierarchy;
import com.calrodor.analyzer.report.QueryAxis;
import com.calrodor.analyzer.report.ReportContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the MDX syntax for an axis.
 */
abstract class AxisBuilder {

  ReportContext baseMeasure;
  QueryAxis axisDefinition;

  List<AnalyzerHierarchy> members = new ArrayList<AnalyzerHierarchy>();
  List<AnalyzerHierarchy> extraMembers = new ArrayList<AnalyzerHierarchy>();

  /**
   * The constructor replaces members with the axis's hierarchies. extraMembers starts empty.
   */
  AxisBuilder(ReportContext baseMeasure, QueryAxis axis) {
    this.baseMeasure = baseMeasure;
    members = axis.getHierarchies();
    this.axisDefinition = axis;
  }

  /**
   * Generates MDX syntax for building this axis.
   * @return the expression
   */
  abstract String buildAxis();
}
