/*
 * Produces conditional-format output for pivot cells: colour-scale hex colours, data-bar style
 * attributes and trend-arrow image names. The constructor scans the non-subtotal cells of a
 * ReportResult once and stores the smallest and largest numeric value per measure unique name.
 * colorScaleFor and dataBarFor then place a value inside that measure's range. trendArrowFor is
 * static and looks only at the value's sign.
 */
package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.schema.report.FormatShortcutEnum;
import com.calrodor.analyzer.report.CellContext;
import com.calrodor.analyzer.report.ReportResult;
import com.calrodor.analyzer.util.ReportHelper;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import mondrian.olap.Cell;
import mondrian.olap.Member;
import mondrian.olap.Util;

public class ConditionalFormatter {
  /**
   * Keyed by measure unique name. A key is present in both maps or in neither, because
   * recordCellValue writes the first value it sees into each.
   */
  private Map<String, Number> minValues = new HashMap<>();
  private Map<String, Number> maxValues = new HashMap<>();

  // Default colors for scales
  private static Color GREEN = new Color(125, 255, 125);
  private static Color RED = new Color(255, 125, 125);
  private static Color YELLOW = new Color(255, 255, 125);
  private static Color BLUE = new Color(170, 170, 255);

  /**
   * Each scale is ordered {colors[0], colors[1], colors[2]}. colorScaleFor paints the maximum with
   * colors[0], the midpoint with colors[1] and the minimum with colors[2].
   */
  private static Color[] redYellowGreen = {RED, YELLOW, GREEN};
  private static Color[] greenYellowRed = {GREEN, YELLOW, RED};
  private static Color[] redYellowBlue = {RED, YELLOW, BLUE};
  private static Color[] blueYellowRed = {BLUE, YELLOW, RED};

  private static final String WHITE_HEX = "#FFFFFF";

  ConditionalFormatter(ReportResult result) {
    // Collect the values from the non-subtotal cells and record the extreme
    // values per measure.

    CellContext[] rows = result.getRowAxes();
    CellContext[] cols = result.getColumnAxes();
    for (CellContext r : rows) {
      if (r.hasPredicate()) {
        continue;
      }
      if (cols != null) {
        for (CellContext c : cols) {
          if (c.hasPredicate()) {
            continue;
          }
          Cell cell = result.getCellByIndex(r.getCellIndex(), c.getCellIndex());
          // The row's measure is the key, so values are grouped per row measure across all
          // columns.
          recordCellValue(r.getMeasure(), cell);
        }
      } else {
        Cell cell = result.getCell(r.getCellIndex());
        recordCellValue(r.getMeasure(), cell);
      }
    }
  }

  /**
   * Skips null cells, non-numeric values, the null sentinel and infinite or NaN numbers. Ties keep
   * the value already stored, because both comparisons are strict.
   */
  private void recordCellValue(Member m, Cell cell) {
    if (cell == null) {
      return;
    }
    Object o = cell.getValue();
    Number n;
    try {
      n = (Number) o;
    } catch (Exception e) {
      return;
    }
    if (o == Util.nullValue || o == null) {
      return;
    }
    double d = n.doubleValue();
    if (Double.isInfinite(d) || Double.isNaN(d)) {
      return;
    }
    if (n != null) {
      String uniqueName = m.getUniqueName();
      Number min = minValues.get(uniqueName);
      if (min == null || min.doubleValue() > n.doubleValue()) {
        minValues.put(uniqueName, n);
      }
      Number max = maxValues.get(uniqueName);
      if (max == null || max.doubleValue() < n.doubleValue()) {
        maxValues.put(uniqueName, n);
      }
    }
  }

  String colorScaleFor(Member member, double value, FormatShortcutEnum formatter) {
    // For a given cell value, find the member's min and max and return the
    // color interpolated along the color scale. If the value is not a number
    // or there is no data for the member, use white.
    if (Double.isInfinite(value) || Double.isNaN(value)) {
      return WHITE_HEX;
    }

    if (minValues.get(member.getUniqueName()) == null) {
      return WHITE_HEX;
    }
    double min = (minValues.get(member.getUniqueName())).doubleValue();
    double max = (maxValues.get(member.getUniqueName())).doubleValue();
    double mid = (min + max) / 2.0;

    if (value < min || value > max) {
      // Should never reach this point.
      throw new IllegalStateException();
    }

    double r = 0.0, g = 0.0, b = 0.0;
    double percentToColor;
    Color color1 = null;
    Color color2 = null;
    Color[] colors = colorsFor(formatter);

    // With a single distinct value, percentToColor 1.0 selects colors[0] outright. Otherwise the
    // lower half blends colors[2] into colors[1], and the upper half blends colors[1] into
    // colors[0]. For example, min 0, max 100 and value 25 on redYellowGreen give mid 50 and
    // percent 0.5 between GREEN and YELLOW.
    if (min == max) {
      color1 = colors[1];
      color2 = colors[0];
      percentToColor = 1.0;
    } else if (value < mid) {
      color1 = colors[2];
      color2 = colors[1];
      percentToColor = (value - min) / (mid - min);
    } else {
      color1 = colors[1];
      color2 = colors[0];
      percentToColor = (value - mid) / (max - mid);
    }

    // Each channel is a linear blend truncated by the int cast. For the example of 25, red is
    // 255*0.5 + 125*0.5 = 190, green is 255 and blue is 125.
    r = color2.getRed() * percentToColor + color1.getRed() * (1.0 - percentToColor);
    g = color2.getGreen() * percentToColor + color1.getGreen() * (1.0 - percentToColor);
    b = color2.getBlue() * percentToColor + color1.getBlue() * (1.0 - percentToColor);
    Color finalColor = new Color((int) r, (int) g, (int) b);
    // getRGB carries an opaque alpha byte, so the hex string always has eight digits. Dropping the
    // first two leaves RRGGBB, which gives "#beff7d" in the example.
    String hexColor = Integer.toHexString(finalColor.getRGB());
    return "#" + hexColor.substring(2);
  }

  String dataBarFor(Member member, double value, FormatShortcutEnum formatter) {
    // For dataBar, the range is 0-100 regardless of value range
    if (Double.isInfinite(value) || Double.isNaN(value)) {
      // A NaN or infinite value, or a measure with no recorded data, gives a zero-width bar rather
      // than an error.
      return dataBarStyle(0.0, formatter);
    }
    if (minValues.get(member.getUniqueName()) == null) {
      return dataBarStyle(0.0, formatter);
    }
    double min = (minValues.get(member.getUniqueName())).doubleValue();
    double max = (maxValues.get(member.getUniqueName())).doubleValue();
    if (value < min || value > max || !ReportHelper.isDataBar(formatter)) {
      throw new IllegalStateException();
    }

    // The width is the value's linear share of the range: min 10, max 50 and value 20 give 25.0.
    // When min equals max the division is 0/0, which is NaN, so it is replaced by a full bar.
    double width = (value - min) / (max - min) * 100.0;
    if (min == max) {
      width = 100.0;
    }

    return dataBarStyle(width, formatter);
  }

  private String dataBarStyle(double width, FormatShortcutEnum formatter) {
    // Strips the "DATA_BAR_" prefix from the enum constant name and lowercases the rest to form
    // the CSS class suffix. The width is rounded to a whole percent, so 24.6 becomes 25.
    String color = formatter.toString().substring("DATA_BAR_".length()).toLowerCase();
    StringBuffer s = new StringBuffer();
    s.append("style='width: ");
    s.append(Math.round(width));
    s.append("%;' class='databar-");
    s.append(color);
    s.append("'");
    return s.toString();
  }

  /**
   * Only the four colour-scale constants are accepted; any other formatter throws
   * IllegalStateException.
   */
  private Color[] colorsFor(FormatShortcutEnum sc) {
    switch (sc) {
      case COLOR_SCALE_R_Y_G:
        return redYellowGreen;
      case COLOR_SCALE_G_Y_R:
        return greenYellowRed;
      case COLOR_SCALE_R_Y_B:
        return redYellowBlue;
      case COLOR_SCALE_B_Y_R:
        return blueYellowRed;
    }
    throw new IllegalStateException("Invalid FormatShortcutEnum for color scale: " + sc.toString());
  }

  private static String[] grArrowImages = {"arrow-up.gif", "arrow-none.gif", "arrow-down.gif"};
  private static String[] rgArrowImages = {"arrow-rup.gif", "arrow-none.gif", "arrow-gdown.gif"};

  private static String[] arrowImagesFor(FormatShortcutEnum sc) {
    if (sc == FormatShortcutEnum.TREND_ARROW_GR) {
      return grArrowImages;
    }
    if (sc == FormatShortcutEnum.TREND_ARROW_RG) {
      return rgArrowImages;
    }
    throw new IllegalStateException("Invalid FormatShortcutEnum for trend arrow: " + sc.toString());
  }

  /**
   * arrowImagesFor runs first, so a non-arrow formatter throws even for NaN. Negative values take
   * index 2 and positive values index 0. Zero, NaN and infinity take the neutral index 1.
   */
  static String trendArrowFor(double value, FormatShortcutEnum formatter) {
    String[] arrows = arrowImagesFor(formatter);
    if (Double.isInfinite(value) || Double.isNaN(value)) {
      return arrows[1];
    }
    if (value < 0) {
      return arrows[2];
    } else if (value > 0) {
      return arrows[0];
    } else {
      return arrows[1];
    }
  }
}
