/*
 * Converts between ChartTypeEnum values and their display labels, and holds a fixed default color
 * palette for charts. getChartTypeLabel and parseChartType are inverses for the seven listed types
 * only while their label strings stay identical character for character.
 */
package com.calrodor.analyzer.report.crosstab;

import com.calrodor.analyzer.schema.report.ChartTypeEnum;

import java.awt.Color;
import java.io.Serializable;

public final class ChartTypes implements Serializable {
  private static final long serialVersionUID = 4412240684014314250L;

  public static String getChartTypeLabel(ChartTypeEnum type) {
    // Enum values without a case keep this fallback label.
    String result = "Vertical Bar";
    switch (type) {
    case VERTICAL_BAR          : result = "Vertical Bar"; break;
    case STACKED_VERTICAL_BAR  : result = "Stacked Vertical Bar"; break;
    case HORIZONTAL_BAR        : result = "Horizontal Bar"; break;
    case STACKED_HORIZONTAL_BAR: result = "Stacked Horizontal Bar"; break;
    case LINE                  : result = "Line"; break;
    case STACKED_AREA          : result = "Stacked Area"; break;
    case MULTIPLE_PIE          : result = "Mulitple Pie"; break;
    default                    : break;
    }
    return result;
  }
  
  public static ChartTypeEnum parseChartType(String s) {
    // Matching is exact and case-sensitive; any unrecognized label yields VERTICAL_BAR, and a null
    // label throws NullPointerException at the first equals call.
    ChartTypeEnum result = ChartTypeEnum.VERTICAL_BAR;
    if (s.equals("Vertical Bar"))                    result = ChartTypeEnum.VERTICAL_BAR;
    else if (s.equals("Stacked Vertical Bar"))       result = ChartTypeEnum.STACKED_VERTICAL_BAR;
    else if (s.equals("Horizontal Bar"))             result = ChartTypeEnum.HORIZONTAL_BAR;
    else if (s.equals("Stacked Horizontal Bar"))     result = ChartTypeEnum.STACKED_HORIZONTAL_BAR;
    else if (s.equals("Line"))                       result = ChartTypeEnum.LINE;
    else if (s.equals("Stacked Area"))               result = ChartTypeEnum.STACKED_AREA;
    else if (s.equals("Mulitple Pie"))               result = ChartTypeEnum.MULTIPLE_PIE;
    return result;
  }
  
  /**
   * 36 colors, written in rows of four.
   */
  public static final Color[] defaultPalette = {
    new Color(  0,  69, 161), new Color( 95, 158,   0), new Color(255, 194,  15), new Color(255, 102,   0),
    new Color( 60,   0, 143), new Color(  0, 122, 153), new Color(161,   0, 103), new Color(  0,  34,  85),
    new Color(224,  58,   0), new Color(  0, 102,  68), new Color(186,   0,  37), new Color(102,   0, 136),
    new Color( 77, 125, 189), new Color(143, 187,  77), new Color(255, 212,  87), new Color(255, 148,  77),
    new Color(119,  77, 177), new Color( 77, 162, 184), new Color(189,  77, 149), new Color( 77, 100, 136),
    new Color(233, 117,  77), new Color( 77, 148, 124), new Color(207,  77, 102), new Color(148,  77, 172),
    new Color(153, 181, 217), new Color(191, 216, 153), new Color(255, 231, 159), new Color(255, 194, 153),
    new Color(177, 153, 210), new Color(153, 202, 214), new Color(217, 153, 194), new Color(153, 167, 187),
    new Color(243, 176, 153), new Color(153, 194, 180), new Color(227, 153, 168), new Color(194, 153, 207) };
}
