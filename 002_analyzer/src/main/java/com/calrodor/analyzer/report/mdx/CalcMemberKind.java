/*
 * Tags each calculated member given to the report context with its category, for example
 * SUMMARY_MEASURE.
 */
package com.calrodor.analyzer.report.mdx;

public enum CalcMemberKind {

  FORMATTED_MEASURE, 
  METRIC_CONDITION_MEASURE, 
  MINMAXCNTAVG_CALC_MEMBER, 
  SUMMARY_MEASURE, 
  SCHEMA_MEASURE, 
  SUMAGG_CALC_MEMBER, 
  TREND_HANGER_MEMBER,
  CONTEXTUAL_DERIVED_MEASURE,
  SLICER_FILTER_CALC_MEMBER,
  DEFAULT_CALC_MEMBER;
}
