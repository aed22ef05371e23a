package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.schema.report.ChartTypeEnum;

import java.awt.Color;

/**
 * Utility class that translates between the enum used for chart render types
 * and the human-readable labels.
 */
public final class ChartTypeLabels {
	/**
	 * lookup by chart type the human readable string label
	 * 
	 * @param chartType
	 *            the enum to be referenced
	 * @return string representation of what this represents
	 */
	public static String toLabel(ChartTypeEnum chartType) {
		// Enum values not listed fall back to "Vertical Bar". A null chartType throws
		// NullPointerException at the switch.
		String resolvedLabel = "Vertical Bar";
		switch (chartType) {
		case VERTICAL_BAR:
			resolvedLabel = "Vertical Bar";
			break;
		case STACKED_VERTICAL_BAR:
			resolvedLabel = "Stacked Vertical Bar";
			break;
		case HORIZONTAL_BAR:
			resolvedLabel = "Horizontal Bar";
			break;
		case STACKED_HORIZONTAL_BAR:
			resolvedLabel = "Stacked Horizontal Bar";
			break;
		case LINE:
			resolvedLabel = "Line";
			break;
		case STACKED_AREA:
			resolvedLabel = "Stacked Area";
			break;
		case MULTIPLE_PIE:
			// Must equal the string tested in fromLabel character for character, or the round trip
			// yields VERTICAL_BAR.
			resolvedLabel = "Mulitple Pie";
			break;
		default:
			break;
		}
		return resolvedLabel;
	}

	/**
	 * using a human-readable label, find the enumeration corresponding to it
	 * 
	 * @param tabStripName
	 *            the human readable label
	 * @return enum representation of that label
	 */
	public static ChartTypeEnum fromLabel(String tabStripName) {
		// Unknown labels map to VERTICAL_BAR. The match is exact and case-sensitive, and a null
		// label throws NullPointerException.
		ChartTypeEnum resolvedEnum = ChartTypeEnum.VERTICAL_BAR;
		if (tabStripName.equals("Vertical Bar")) {
			resolvedEnum = ChartTypeEnum.VERTICAL_BAR;
		} else if (tabStripName.equals("Stacked Vertical Bar")) {
			resolvedEnum = ChartTypeEnum.STACKED_VERTICAL_BAR;
		} else if (tabStripName.equals("Horizontal Bar")) {
			resolvedEnum = ChartTypeEnum.HORIZONTAL_BAR;
		} else if (tabStripName.equals("Stacked Horizontal Bar")) {
			resolvedEnum = ChartTypeEnum.STACKED_HORIZONTAL_BAR;
		} else if (tabStripName.equals("Line")) {
			resolvedEnum = ChartTypeEnum.LINE;
		} else if (tabStripName.equals("Stacked Area")) {
			resolvedEnum = ChartTypeEnum.STACKED_AREA;
		} else if (tabStripName.equals("Mulitple Pie")) {
			resolvedEnum = ChartTypeEnum.MULTIPLE_PIE;
		}
		return resolvedEnum;
	}

	/**
	 * palette of series colors
	 */
	public static final Color[] SERIES_COLORS = { new Color(0, 0, 204), new Color(13, 142, 207), new Color(176, 222, 9),
			new Color(252, 210, 2), new Color(255, 102, 0), new Color(205, 13, 116), new Color(204, 0, 0), new Color(0, 204, 0),
			new Color(101, 12, 208), new Color(58, 58, 58),

			new Color(114, 114, 227), new Color(121, 193, 228), new Color(211, 237, 119), new Color(253, 230, 115), new Color(255,
					170, 114), new Color(227, 121, 178), new Color(227, 114, 114), new Color(114, 227, 114), new Color(170, 121,
					229), new Color(146, 146, 146),

			new Color(0, 0, 122), new Color(7, 84, 123), new Color(105, 132, 5), new Color(150, 124, 1), new Color(152, 59, 0),
			new Color(122, 7, 69), new Color(122, 0, 0), new Color(0, 122, 0), new Color(60, 7, 123), new Color(0, 0, 0), };
}
