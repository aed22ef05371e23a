/*
 * Gathers the names shared by the MDX generators: bracketed identifiers used whole as set and
 * measure aliases, unbracketed prefixes and suffixes, the subtotal aggregation types, caption
 * prefixes for measure types and configuration property keys. The axis aliases link the builders:
 * the selection builder defines the CJ and SORTED aliases, which the totals and push-down builders
 * then read.
 */
package com.calrodor.analyzer.report.mdx;

import com.calrodor.analyzer.schema.report.MeasureTypeEnum;

import java.io.Serializable;

/**
 * Helper class for storing common constants
 */
@SuppressWarnings("PMD")
public class MDXConstants implements Serializable {

  private static final long serialVersionUID = 8910974161569569404L;

  public static final String METRIC_MEMBERS_PREFIX = "*METRIC_MEMBERS_";

  public static final String METRIC_CTX_SET_PREFIX = "*METRIC_CTX_SET_";

  public static final String TOPBOTTOM_CTX_SET_PREFIX = "*TOPBOTTOM_CTX_SET_";

  public static final String NATIVE_MEMBERS_PREFIX = "*NATIVE_MEMBERS_";

  public static final String METRIC_CJ_SET = "[*METRIC_CJ_SET]";

  public static final String METRIC_CACHE_SET = "[*METRIC_CACHE_SET]";

  public static final String NATIVE_CJ_SET = "[*NATIVE_CJ_SET]";

  public static final String NATIVE_CJ_SET_WITH_SLICER =
      "[*NATIVE_CJ_SET_WITH_SLICER]";

  /**
   * The selection builder defines each sorted alias as an ORDER over the matching CJ alias, or as
   * that CJ alias name itself when no ordering applies. The push-down builder crosses its sets
   * with these sorted aliases.
   */
  public static final String SORTED_ROW_AXIS = "[*SORTED_ROW_AXIS]";

  public static final String SORTED_COL_AXIS = "[*SORTED_COL_AXIS]";

  /**
   * The selection builder defines this as the unordered cross join, and the totals builder reads
   * it directly.
   */
  public static final String CJ_ROW_AXIS = "[*CJ_ROW_AXIS]";

  public static final String CJ_COL_AXIS = "[*CJ_COL_AXIS]";

  public static final String CJ_SLICER_AXIS = "[*CJ_SLICER_AXIS]";

  public static final String BASE_MEMBERS_PREFIX = "*BASE_MEMBERS_";

  public static final String DISPLAY_MEMBER = "*DISPLAY_MEMBER";

  public static final String SLICER_MEMBER = "*SLICER_MEMBER";

  public static final String CTX_MEMBER = "*CTX_MEMBER";

  public static final String TOTAL_MEMBER = "*TOTAL_MEMBER";

  public static final String DEFAULT_MEMBER = "*DEFAULT_MEMBER";

  public static final String SEL_SUFFIX = "_SEL~";

  public static final String ALL_SUFFIX = "_ALL~";

  public static final String TREND_CONTEXT_PREFIX = ".[TrendContext_";

  public static final String TOP_PREFIX = "*TOP_";

  public static final String TOP_SET = "[*TOP_SET]";

  public static final String BOTTOM_PREFIX = "*BOTTOM_";

  public static final String BOTTOM_SET = "[*BOTTOM_SET]";

  public static final String MEASURES_LEVEL =
      "[Measures].[MeasuresLevel]";

  public static final String ZERO_MEASURE = "[Measures].[*ZERO]";

  public static final String MEASURES = "[Measures]";

  /**
   * Used as the numeric key in ORDER expressions whenever the report has a sort measure.
   */
  public static final String SORTED_MEASURE =
      "[Measures].[*SORTED_MEASURE]";

  public static final String MEASURE_PREFIX = "[MEASURE:";

  public static final String FORMATTED_MEASURE_PREFIX =
      "*FORMATTED_MEASURE_";

  public static final String SUMMARY_MEASURE_PREFIX =
      "*SUMMARY_MEASURE_";

  public static final String CALCULATED_MEASURE_PREFIX =
      "*CALCULATED_MEASURE_";

  public static final String RANK_CTX_SET_PREFIX = "*RANK_CTX_SET_";

  public static final String FORMAT_EXPRESSION_PREFIX = "FORMAT_EXPRESSION_";

  /**
   * mdxName is the MDX function written before a parenthesized set; for example, AGG yields
   * AGGREGATE (FILTER(...)). resourceKey is a message key.
   */
  public enum AggTypeEnum {
    SUM("SUM", "dlgNumberSubtotalSum"),
    AGG("AGGREGATE", "dlgNumberSubtotalAggregate"),
    AVG("AVG", "dlgNumberSubtotalAverage"),
    CNT("COUNT", "dlgNumberSubtotalCount"),
    MAX("MAX", "dlgNumberSubtotalMax"),
    MIN("MIN", "dlgNumberSubtotalMin");

    public final String mdxName;
    public final String resourceKey;

    AggTypeEnum(String mdxName, String resourceKey) {
      this.mdxName = mdxName;
      this.resourceKey = resourceKey;
    }
  }

  /**
   * Translates a measure type into the caption prefix for it.
   *
   * @param mte MeasureTypeEnum the specific special measure desired.
   * @return String the string representation
   */
  public static String measureTypeEnumToString(MeasureTypeEnum mte) {
    // Any type not listed falls to the final branch. With assertions enabled, anything there other
    // than VALUE, including null, fails; otherwise it gets the schema-defined caption. Each prefix
    // ends with a space, so further text can follow directly.
    String retval = null;
    if (mte == MeasureTypeEnum.PCTOF) {
      retval = "% of ";
    } else if (mte == MeasureTypeEnum.PCTRSUM) {
      retval = "% of Running Sum of ";
    } else if (mte == MeasureTypeEnum.RANK) {
      retval = "Rank by ";
    } else if (mte == MeasureTypeEnum.RSUM) {
      retval = "Running Sum of ";
    } else if (mte == MeasureTypeEnum.TREND) {
      retval = "Trend Number for ";
    } else if (mte == MeasureTypeEnum.EXPRESSION) {
      retval = "Calculated Number ";
    } else {
      assert (mte == MeasureTypeEnum.VALUE);
      retval = "Schema Defined Number ";
    }
    return retval;
  }

  /**
   * Platform-dependent, and read once when the class is initialized.
   */
  public static final String LINE_SEPARATOR = System
    .getProperty("line.separator");

  /**
   * These are the names of configuration properties; whoever reads them decides the value types
   * and defaults.
   */
  public static final String SHOW_EMPTY_SLICER_KEY = "report.mdx.slicer.show.empty";

  public final static String CACHED_EXISTS_DISABLE_KEY="report.mdx.cachedExists.disable";
}
