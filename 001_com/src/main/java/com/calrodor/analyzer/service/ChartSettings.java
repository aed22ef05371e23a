/*
 * Holds chart rendering settings copied from ChartOptions into public fields, with colors parsed
 * to java.awt.Color and font styles mapped to Font codes. One constructor takes a
 * ReportDefinition's member filters and chart options. The other takes bare options with an empty
 * member filter map. Both set row and column and then call applyOptions. The static helpers
 * convert between Color and either '#rrggbb' strings or the names of Color's constants.
 */
package com.calrodor.analyzer.service;

import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.crosstab.MemberTuple;
import com.calrodor.analyzer.schema.report.BackgroundFillEnum;
import com.calrodor.analyzer.schema.report.ChartDisplayUnits;
import com.calrodor.analyzer.schema.report.ChartLegendPositionEnum;
import com.calrodor.analyzer.schema.report.ChartOptions;
import com.calrodor.analyzer.schema.report.ChartTypeEnum;
import com.calrodor.analyzer.schema.report.ColorSetEnum;
import com.calrodor.analyzer.schema.report.EmptyCellModeEnum;
import com.calrodor.analyzer.schema.report.FontStyleEnum;
import com.calrodor.analyzer.schema.report.GradientEnum;
import com.calrodor.analyzer.schema.report.LineShapeEnum;
import com.calrodor.analyzer.schema.report.MultiChartRangeScopeEnum;
import com.calrodor.analyzer.schema.report.SizeByNegativesModeEnum;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartSettings implements Serializable {
  private static final long serialVersionUID = -8237514907847671013L;

  public ChartSettings(int row, int column, ReportDefinition reportDefinition) {
    this.row = row;
    this.column = column;
    this.memberFilters = (reportDefinition.getMemberFilters());
    applyOptions(reportDefinition.getChartOptions());
  }
  public ChartSettings(int row, int column, ChartOptions options) {
    this.row = row;
    this.column = column;
    this.memberFilters = new HashMap<String, List<String>>();
    applyOptions(options);
  }

  /**
   * Field initializers run before the constructor body, so these -1 defaults are always replaced
   * by the constructor arguments.
   */
  public int row = -1;
  public int column = -1;

  public ChartTypeEnum chartType;
  public String customChartType;

  public boolean showLegend;
  public int maxValues;

  /**
   * Neither field is set here; hasColorMap and hasColorMapOnly tell the two cases apart.
   */
  public MemberTuple colorScheme;
  public Map<String, Color> colorMap;

  public ChartLegendPositionEnum legendPosition;
  public Color legendBackgroundColor;
  public int legendSize;
  public int legendStyle;
  public Color legendColor;
  public String legendFontFamily;

  public boolean autoRange;
  public Double valueAxisLowerLimit;
  public Double valueAxisUpperLimit;
  public ChartDisplayUnits displayUnits;

  public boolean autoRangeSecondary;
  public Double valueAxisLowerLimitSecondary;
  public Double valueAxisUpperLimitSecondary;
  public ChartDisplayUnits displayUnitsSecondary;

  public BackgroundFillEnum backgroundFill;
  public Color backgroundColor;
  public Color backgroundColorEnd;


  public int labelSize;
  public int labelStyle;
  public String labelFontFamily;
  public Color labelColor;

  public EmptyCellModeEnum emptyCellMode;
  public SizeByNegativesModeEnum sizeByNegativesMode;

  public int maxChartsPerRow;
  public MultiChartRangeScopeEnum multiChartRangeScope;
  public Boolean scatterReverseColors;

  public GradientEnum scatterPattern;
  public ColorSetEnum scatterColorSet;

  public int lineWidth;
  public LineShapeEnum lineShape;

  public Map<String, List<String>> memberFilters;

  /**
   * Both set means a map tied to a scheme; a map without a scheme is the hasColorMapOnly case, so
   * the two checks are never true together.
   */
  public boolean hasColorMap() {
    return (colorMap != null) && (colorScheme != null);
  }

  public boolean hasColorMapOnly() {
    return (colorMap != null) && (colorScheme == null);
  }

  /**
   * Matches the public static Color fields of java.awt.Color by exact, case-sensitive field name;
   * example: "red" and "RED" both match, "Red" matches none. No match, including null input,
   * throws IllegalArgumentException.
   */
  private static Color findNamedColor(String colorString) {
    Field[] fields = Color.class.getFields();
    for (Field field : fields) {
      if (Modifier.isStatic(field.getModifiers()) && field.getType().equals(Color.class)) {
        String name = field.getName();
        if (name.equals(colorString)) {
          try {
            return (Color) field.get(null);
          } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
    throw new IllegalArgumentException("expected valid color name");
  }

  /**
   * Accepts a named color or a color with the pattern '#rrggbb'
   */
  public static Color parseColor(String colorString) {
    // Only a 7-character string starting with '#' takes the hex path; example: "#ff8000" gives r
    // 255, g 128, b 0. Non-hex digits there make parseInt throw NumberFormatException, and every
    // other string goes to the name lookup.
    if ((colorString != null) && (colorString.length() == "#rrggbb".length()) && colorString.startsWith("#")) {
      int r = Integer.parseInt(colorString.substring(1, 3), 16);
      int g = Integer.parseInt(colorString.substring(3, 5), 16);
      int b = Integer.parseInt(colorString.substring(5, 7), 16);
      return new Color(r, g, b);
    }
    return findNamedColor(colorString);
  }

  public static String toHexString(Color color) {
    // two hex digits per component, matching the '#rrggbb' pattern
    return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
  }

  public static int fontStyleToCode(FontStyleEnum fontStyle) {
    // A null fontStyle makes the switch throw NullPointerException; any constant without a case
    // returns Font.PLAIN.
    switch (fontStyle) {
      case PLAIN:
        return Font.PLAIN;
      case BOLD:
        return Font.BOLD;
      case ITALIC:
        return Font.ITALIC;
    }
    return Font.PLAIN;
  }

  /**
   * Every color option must be a valid hex string or constant name, since parseColor throws
   * otherwise, and the Number options are unboxed with intValue, so they must be non-null.
   */
  private void applyOptions(ChartOptions options) {
    chartType = options.getChartType();
    customChartType = options.getCustomChartType();

    legendPosition = options.getLegendPosition();
    legendBackgroundColor = parseColor(options.getLegendBackgroundColor());
    legendSize = options.getLegendSize().intValue();
    legendStyle = fontStyleToCode(options.getLegendStyle());
    legendColor = parseColor(options.getLegendColor());
    legendFontFamily = options.getLegendFontFamily();
    showLegend = options.isShowLegend();


    autoRangeSecondary = options.isAutoRangeSecondary();
    valueAxisLowerLimitSecondary = options.getValueAxisLowerLimitSecondary();
    valueAxisUpperLimitSecondary = options.getValueAxisUpperLimitSecondary();
    displayUnitsSecondary = options.getDisplayUnitsSecondary();

    autoRange = options.isAutoRange();
    valueAxisLowerLimit = options.getValueAxisLowerLimit();
    valueAxisUpperLimit = options.getValueAxisUpperLimit();
    displayUnits = options.getDisplayUnits();

    lineWidth = options.getLineWidth().intValue();
    lineShape = options.getLineShape();

    maxValues =  options.getMaxValues().intValue();

    backgroundFill =  options.getBackgroundFill();
    backgroundColor = parseColor(options.getBackgroundColor());
    backgroundColorEnd = parseColor(options.getBackgroundColorEnd());

    labelColor = parseColor(options.getLabelColor());
    labelSize = options.getLabelSize().intValue();
    labelStyle = fontStyleToCode(options.getLabelStyle());
    labelFontFamily = options.getLabelFontFamily();

    emptyCellMode = options.getEmptyCellMode();
    sizeByNegativesMode = options.getSizeByNegativesMode();

    maxChartsPerRow = options.getMaxChartsPerRow().intValue();
    multiChartRangeScope = options.getMultiChartRangeScope();

    scatterReverseColors = options.isScatterReverseColors();
    scatterPattern = options.getScatterPattern();
    scatterColorSet = options.getScatterColorSet();

    // Runs after the background color is parsed, so an invalid color still throws even with fill
    // NONE; only backgroundColor becomes white, and backgroundColorEnd keeps its parsed value.
    if (backgroundFill == BackgroundFillEnum.NONE) {
      backgroundColor = Color.WHITE;
    }
  }
}
