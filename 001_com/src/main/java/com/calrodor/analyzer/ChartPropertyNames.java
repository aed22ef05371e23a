/*
 * Holds the string keys for chart properties: the row and column axes, the measure roles
 * (including measuresLine, x, y, size and color), and the multi and multiRow flags. Callers share
 * one spelling for each key.
 */
package com.calrodor.analyzer;

/**
 * Access to Property Names
 *
 */
public class ChartPropertyNames {

  //
  // Row Axis
  //
  public static final String ROWS = "rows";

  //
  // Column Axis
  //
  public static final String COLUMNS = "columns";

  //
  // Measures
  //
  public static final String MEASURES = "measures";
  public static final String MEASURES_LINE = "measuresLine";

  public static final String X = "x";
  public static final String Y = "y";
  public static final String SIZE = "size";
  public static final String COLOR = "color";

  //
  // Properties
  //
  public static final String MULTI = "multi";
  public static final String MULTI_ROW = "multiRow";

}
