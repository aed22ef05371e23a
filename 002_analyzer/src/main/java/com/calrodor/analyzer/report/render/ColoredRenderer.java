/*
 * ShapeLineRenderer variant whose series paint is looked up per row position in the
 * ChartRenderer's colour map.
 */
package com.calrodor.analyzer.report.render;

import java.awt.Color;
import java.awt.Paint;

public class ColoredRenderer extends ShapeLineRenderer {
	private static final long serialVersionUID = 1L;
	private ChartRenderer chartData;

	public ColoredRenderer(final ChartRenderer chartData) {
		this.chartData = chartData;
	}

	/**
	 * Uses the same lookup as the bar and area renderers: the memberKey of the row position at the
	 * series index. An unmapped key throws IllegalStateException.
	 */
	@Override
	public Paint getSeriesPaint(int series) {
		String key = GridChartRenderer.memberKey(chartData.getRowPositions()[series]);
		Color col = chartData.getChartOptions().colorMap.get(key);
		if (col!=null) return col;
		throw new IllegalStateException("Unable to find color for series: "+key);
	}
}
