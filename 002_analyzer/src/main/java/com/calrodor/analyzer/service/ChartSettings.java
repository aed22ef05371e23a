/*
 * Flattens a report's ChartOptions plus the chart size and type into public fields a renderer can
 * read directly, turning "#rrggbb" strings into AWT Colors and font style enums into Font style
 * ints. The constructor reads every option at once, so options must be non-null and each color
 * string valid. The member, seriesColors and seriesList fields are left null for the caller to
 * assign, and hasMember and hasSeries test them.
 */
package com.calrodor.analyzer.service;

import com.calrodor.analyzer.report.CellContext;
import com.calrodor.analyzer.schema.report.BackgroundFillEnum;
import com.calrodor.analyzer.schema.report.ChartDisplayUnits;
import com.calrodor.analyzer.schema.report.ChartLegendPositionEnum;
import com.calrodor.analyzer.schema.report.ChartOptions;
import com.calrodor.analyzer.schema.report.ChartTypeEnum;
import com.calrodor.analyzer.schema.report.FontStyleEnum;
import com.calrodor.analyzer.schema.report.LineShapeEnum;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Map;

import mondrian.olap.Member;

public class ChartSettings {
	
	public ChartSettings(int width, int height, ChartTypeEnum chartType, ChartOptions options) {
		this.width = width;
		this.height = height;
		this.chartType = chartType;
		this.legendPosition = options.getLegendPosition();
		this.legendBackgroundColor = parseColor(options.getLegendBackgroundColor());
		this.legendSize = options.getLegendSize();
		this.legendStyle = fontStyleToInt(options.getLegendStyle());
		this.legendColor = parseColor(options.getLegendColor());
		this.legendFontFamily = options.getLegendFontFamily();
		this.showLegend = options.isShowLegend();
		this.autoRange = options.isAutoRange();
		this.valueAxisLowerLimit = options.getValueAxisLowerLimit();
		this.valueAxisUpperLimit = options.getValueAxisUpperLimit();
		this.displayUnits = options.getDisplayUnits();
		// getLineWidth and getMaxValues are unboxed with intValue, so a null value there throws
		// NullPointerException.
		this.lineWidth = options.getLineWidth().intValue();
		this.lineShape = options.getLineShape();
		this.maxValues = options.getMaxValues().intValue();
		this.backgroundFill = options.getBackgroundFill();
		this.backgroundColor = parseColor(options.getBackgroundColor());
		this.backgroundColorEnd = parseColor(options.getBackgroundColorEnd());
		this.labelColor = parseColor(options.getLabelColor());
		this.labelSize = options.getLabelSize();
		this.labelStyle = fontStyleToInt(options.getLabelStyle());
		this.labelFontFamily = options.getLabelFontFamily();
		this.maxChartsPerRow = options.getMaxChartsPerRow();
		
		// With no background fill the start color is forced to white, whatever the options held;
		// backgroundColorEnd is kept as given.
		if(backgroundFill == BackgroundFillEnum.NONE) {
			backgroundColor = Color.WHITE;
		}
	}

	/**
	 * The -1 defaults are always overwritten by the constructor, since field initializers run
	 * before its body.
	 */
	public int width = -1;
	
	public int height = -1;
	
	public boolean showLegend;
	
	public int maxValues;
	
	public Member member;
	public Map<String, Color> seriesColors;
	
	public List<CellContext> seriesList;
	
	public ChartTypeEnum chartType;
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
	public BackgroundFillEnum backgroundFill;
	public Color backgroundColor;
	public Color backgroundColorEnd;
	public int labelSize;
	public int labelStyle;
	public String labelFontFamily;
	public Color labelColor;
	public int maxChartsPerRow;
	public int lineWidth;
	public LineShapeEnum lineShape;
	
	public boolean hasMember() {
		return member != null;
	}
	
	public boolean hasSeries() {
		return seriesList != null;
	}
	
	/**
	 * Parses a color given as "#rrggbb".
	 */
	public static Color parseColor(String color) {
		// Reads characters 1 to 6 as three hex pairs and ignores character 0, e.g. "#ff8000" gives
		// 255, 128, 0; a shorter string throws StringIndexOutOfBoundsException and non-hex digits
		// throw NumberFormatException.
		int r = Integer.parseInt(color.substring(1, 3), 16);
		int g = Integer.parseInt(color.substring(3, 5), 16);
		int b = Integer.parseInt(color.substring(5, 7), 16);
		
		return new Color(r, g, b);
	}
	
	/**
	 * The inverse of parseColor: Color(255, 128, 0) becomes "#ff8000"; alpha is dropped.
	 */
	public static String toHexColor(Color color) {
		// two hex digits per component, so that parseColor can read it back
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}
	
	public static int fontStyleToInt(FontStyleEnum fontStyle) {
		// Switching on a null enum throws NullPointerException; any constant besides the three
		// listed maps to PLAIN.
		switch(fontStyle) {
			case PLAIN:
				return Font.PLAIN;
			case BOLD:
				return Font.BOLD;
			case ITALIC:
				return Font.ITALIC;
			default:
				return Font.PLAIN;
		}
	}
}
