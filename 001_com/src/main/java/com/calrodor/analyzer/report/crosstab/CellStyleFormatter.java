/*
 * Computes conditional-format output for crosstab cells. The constructor scans the non-subtotal
 * data cells of a ReportGrid once and records each measure's minimum and maximum finite numeric
 * values, keyed by unique name. The color methods and getDataBarStyle then place a cell's value
 * within its measure's range to blend a color or size a bar. getTrendArrow uses only the value's
 * sign and needs no range. Cells must come from the grid that was scanned, since values outside
 * the recorded range throw IllegalStateException.
 */
package com.calrodor.analyzer.report.crosstab;

import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.report.QueryResultInfo;
import com.calrodor.analyzer.schema.report.ColorSetEnum;
import com.calrodor.analyzer.schema.report.FormatShortcutEnum;
import com.calrodor.analyzer.util.ReportUtil;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.olap4j.Cell;
import org.olap4j.metadata.Member;

/**
 * Implements conditional formatting (color scales, data bars and trend arrows) for report cells.
 * 
 */
public class CellStyleFormatter implements Serializable {
  // ~ Constants =======================================================================================================

  private static final long serialVersionUID = 1264615645007184129L;
  
  // ~ Instance fields =================================================================================================

  private Map<String, Number> minimums = new HashMap<String, Number>();
  /**
   * A measure with no usable numeric cell has no entry in either map, so it gets white or a
   * zero-width bar.
   */
  private Map<String, Number> maximums = new HashMap<String, Number>();

  private static Color lightGreen = new Color(125, 255, 125);
  private static Color lightRed = new Color(255, 125, 125);
  private static Color lightYellow = new Color(255, 255, 125);
  private static Color lightBlue = new Color(170, 170, 255);
  /**
   * In every three-color array, interpolateColor gives index 0 at the measure's maximum, index 1
   * at the midpoint and index 2 at the minimum.
   */
  private static Color[] redYellowGreenColors = {lightRed, lightYellow, lightGreen};
  private static Color[] greenYellowRedColors = {lightGreen, lightYellow, lightRed};
  private static Color[] redYellowBlueColors = {lightRed, lightYellow, lightBlue};
  private static Color[] blueYellowRedColors = {lightBlue, lightYellow, lightRed};
  
  private static Color[] strongRedYellowGreen = {new Color(255, 0, 0), new Color(255, 255, 0), new Color(0, 128, 0)};
  private static Color[] strongGreenYellowRed = {new Color(0, 128, 0), new Color(255, 255, 0), new Color(255, 0, 0)};
  private static Color[] redYellowBlue = {new Color(255, 0, 0), new Color(255, 255, 0), new Color(75, 182, 228)};
  private static Color[] blueYellowRed = {new Color(75, 182, 228), new Color(255, 255, 0), new Color(255, 0, 0)};
  /**
   * In two-color arrays, index 0 is the color at the maximum and index 1 the color at the minimum.
   */
  private static Color[] blueScale = {new Color(203, 231, 255), new Color(3, 69, 169)};
  private static Color[] reverseBlueScale = {new Color(3, 69, 169), new Color(203, 231, 255)};
  private static Color[] grayScale = {new Color(230, 230, 230), new Color(51, 51, 51)};
  private static Color[] reverseGrayScale = {new Color(51, 51, 51), new Color(230, 230, 230)};

  private static final String whiteHex = "#FFFFFF";
  
  // ~ Methods =========================================================================================================

  CellStyleFormatter(ReportGrid data) {
    
    // Go through row/column headers and discover the min and max numbers for each measure
    // This will form the basis of our color computations in getColor
    QueryResultInfo[] rows = data.getRows();
    QueryResultInfo[] cols = data.getColumns();
    for (QueryResultInfo rowHeader : rows) {
      // Headers with an aggregation type are skipped, so their cells never widen the range.
      if (rowHeader.hasAggType()) continue;
      // A null column array means a single-axis grid, where each cell is looked up by row index
      // alone.
      if (cols != null) {
        for (QueryResultInfo colHeader : cols) {
          if (colHeader.hasAggType()) continue;
          Cell cell = data.getAxisCell(rowHeader.getAxisIndex(), colHeader.getAxisIndex());
          recordExtremes(rowHeader.getMeasure(), cell);
        }
      }
      else {
        Cell cell = data.getCell(rowHeader.getAxisIndex());
        recordExtremes(rowHeader.getMeasure(), cell);
      }
    }
  }
  
  private void recordExtremes(Member measure, Cell cell) {
    if (cell == null) return;
    
    Object value = cell.getValue();
    Number num = null;
    try {
      // A non-Number value makes the cast throw, and the cell is ignored; a null value passes the
      // cast and is rejected just below.
      num = (Number) value;
    } catch (Exception e) {
      return;
    }
    if (cell.isNull() || value == null) return;
    double d = num.doubleValue();
    // Infinite and NaN values are dropped so that the stored bounds stay finite.
    if (Double.isInfinite(d) || Double.isNaN(d)) return;
    
    if (num != null) {
      String name = measure.getUniqueName();
      Number min = minimums.get(name);
      // Strict comparisons, so the first value seen is kept when later values tie it.
      if (null == min || min.doubleValue() > num.doubleValue()) minimums.put(name, num);
      Number max = maximums.get(name);
      if (null == max || max.doubleValue() < num.doubleValue()) maximums.put(name, num);
    }
  }
  
  /**
   * Returns NaN for a missing cell, a null or non-numeric value, or a cell flagged null, so
   * callers need only one isNaN test.
   */
  private static double getNumericValue(Cell cell) {
    if (cell == null) return Double.NaN;
    
    Object value = cell.getValue();
    if (value == null) return Double.NaN;

    Number num = null;
    try {
      num = (Number) value;
    } catch (Exception e) {
      num = Double.NaN;
    }
    if (cell.isNull()) num = Double.NaN;
    return num.doubleValue();
  }

  Color interpolateColor(Member measure, Cell cell, Color[] colors) {
    double num = getNumericValue(cell);
    
    if (Double.isInfinite(num) || Double.isNaN(num)) return Color.WHITE;
    // No range was recorded for this measure, so there is nothing to scale against.
    if (minimums.get(measure.getUniqueName()) == null) return Color.WHITE;
    
    double minNum = minimums.get(measure.getUniqueName()).doubleValue();
    double maxNum = maximums.get(measure.getUniqueName()).doubleValue();
    
    // A value outside the recorded range, such as one from a cell the constructor did not scan, is
    // rejected.
    if (num < minNum || num > maxNum)
      throw new IllegalStateException();
    
    // Our basic formula for interpolation is C = pf * C1 + (1 - pf) * C2. For two colors,
    // the parameters C1 and C2 are clear. For three colors, we have two interpolation
    // ranges C1-C2 (low range) and C2-C3 (high range), but only three values for C1, C2, C3.
    
    double percentage = 0;
    Color bottom = null;
    Color top = null;
    // With a single distinct value the range is zero; using percentage 1 with top = colors[0]
    // avoids dividing by zero and yields colors[0].
    if (minNum == maxNum) {
      bottom = colors[1];
      top = colors[0];
      percentage = 1;
    }
    else if (colors.length == 3) {
      // Example with min 0 and max 100: the middle is 50. A value of 25 takes the lower branch
      // with percentage 0.5, halfway between colors[2] and colors[1]. A value of 75 takes the
      // upper branch with percentage 0.5, halfway between colors[1] and colors[0].
      double middle = (minNum + maxNum) / 2.0;
      if (num < middle) {
        bottom = colors[2];
        top = colors[1];
        percentage = (num - minNum) / (middle - minNum); 
      }
      else {
        bottom = colors[1];
        top = colors[0];
        percentage = (num - middle) / (maxNum - middle); 
      }
    }
    else {
      percentage = (num - minNum) / (maxNum - minNum);
      bottom = colors[1];
      top = colors[0];
    }
    
    // The percentage lies in 0..1, so each blended channel stays within 0..255. The cast
    // truncates, so 127.9 becomes 127.
    int r = (int) (percentage * top.getRed()       + (1 - percentage) * bottom.getRed());
    int g = (int) (percentage * top.getGreen()     + (1 - percentage) * bottom.getGreen());
    int b = (int) (percentage * top.getBlue()      + (1 - percentage) * bottom.getBlue());
    
    return new Color(r, g, b);
  }

  Color getColor(Member measure, Cell cell, FormatShortcutEnum formatEnum) {
    return interpolateColor(measure, cell, getColorScale(formatEnum));
  }
    
  Color getColorForSet(Member measure, Cell cell, ColorSetEnum set, boolean forward) {
    Color[] scale = null;
    switch (set) {
    case BLUE : scale = forward ? blueScale : reverseBlueScale; break;
    case GRAY : scale = forward ? grayScale : reverseGrayScale; break;
    case RYG : scale = forward ? strongRedYellowGreen : strongGreenYellowRed; break;
    case RYB : scale = forward ? redYellowBlue : blueYellowRed; break;
    default: throw new IllegalStateException();
    }
    return interpolateColor(measure, cell, scale);
  }
  
  String getColorHex(Member measure, Cell cell, FormatShortcutEnum formatEnum) {
    // getRGB puts the alpha in the top byte. These colors are opaque, so the hex string has eight
    // digits, and dropping the first two leaves RRGGBB; e.g. "ffffffff" becomes "#ffffff".
    String result = Integer.toHexString(getColor(measure, cell, formatEnum).getRGB());
    return "#" + result.substring(2);
  }
  
  String getDataBarStyle(Member measure, Cell cell, FormatShortcutEnum formatEnum) {
    double num = getNumericValue(cell);
    if (Double.isInfinite(num) || Double.isNaN(num))
      return buildDataBarStyle(0, formatEnum);
    
    if (minimums.get(measure.getUniqueName()) == null)
      return buildDataBarStyle(0, formatEnum);
    
    double minNum = minimums.get(measure.getUniqueName()).doubleValue();
    double maxNum = maximums.get(measure.getUniqueName()).doubleValue();
    
    if (num < minNum || num > maxNum)
      throw new IllegalStateException();
    
    if (!ReportUtil.isDataBar(formatEnum))
      throw new IllegalStateException();
    
    // Example: min 10, max 60 and value 35 give (25 / 50) * 100 = 50. When min equals max the
    // division gives NaN, and the next line replaces it with a full bar.
    double percentage = (num - minNum) / (maxNum - minNum) * 100;
    if (minNum == maxNum) percentage = 100;
    
    return buildDataBarStyle(percentage, formatEnum);
  }
  
  private String buildDataBarStyle(double percentage, FormatShortcutEnum formatEnum) {
    // Drops the first nine characters of the format's string form and lowercases the rest to form
    // the CSS class suffix.
    String type = formatEnum.toString().substring(9).toLowerCase();
    StringBuilder builder = new StringBuilder();
    builder.append("style='width: ");
    // Rounded to a whole percent, e.g. 33.4 gives "style='width: 33%;' class='databar-…'".
    builder.append(Math.round(percentage));
    builder.append("%;' class='databar-");
    builder.append(type);
    builder.append("'");
    return builder.toString();
  }
  
  private Color[] getColorScale(FormatShortcutEnum formatEnum) {
    // Any constant not listed here falls through to the exception below.
    switch (formatEnum) {
    case COLOR_SCALE_R_Y_G : return redYellowGreenColors;
    case COLOR_SCALE_G_Y_R : return greenYellowRedColors;
    case COLOR_SCALE_R_Y_B : return redYellowBlueColors;
    case COLOR_SCALE_B_Y_R : return blueYellowRedColors;
    }
    
    throw new IllegalStateException("Invalid FormatShortcutEnum for color scale: " + formatEnum.toString());
  }

  /**
   * Both arrow arrays are ordered positive, zero, negative.
   */
  private static String[] trendArrowsGR = {
    "arrow-up.gif",
    "arrow-none.gif",
    "arrow-down.gif"
  };
  
  private static String[] trendArrowsRG = {
    "arrow-rup.gif",
    "arrow-none.gif",
    "arrow-gdown.gif"
  };
  
  private static String[] getTrendArrows(FormatShortcutEnum formatEnum) {
    if (formatEnum == FormatShortcutEnum.TREND_ARROW_GR) return trendArrowsGR;
    if (formatEnum == FormatShortcutEnum.TREND_ARROW_RG) return trendArrowsRG;
    throw new IllegalStateException("Invalid FormatShortcutEnum for trend arrow: " + formatEnum.toString());
  }

  static String getTrendArrow(Cell cell, FormatShortcutEnum formatEnum) {
    double num = getNumericValue(cell);
    String[] arrows = getTrendArrows(formatEnum);
    // Missing or non-finite values get the middle (zero) arrow, the same as an exact 0.
    if (Double.isInfinite(num) || Double.isNaN(num)) return arrows[1];
    if (num < 0) return arrows[2];
    if (num > 0) return arrows[0];
    return arrows[1];
  }
  

}
