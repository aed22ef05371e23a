/*
 * Bar renderer that takes each series colour from the shared ChartRenderer's colour map instead of
 * JFreeChart's default series paint sequence.
 */
package com.calrodor.analyzer.report.render;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.renderer.category.BarRenderer;

public class ColoredBarRenderer extends BarRenderer {
	private static final long serialVersionUID = 1L;
	private ChartRenderer chartData;

	public ColoredBarRenderer(final ChartRenderer chartData) {
		this.chartData = chartData;
	}

	/**
	 * Series n maps to getRowPositions()[n], whose memberKey is looked up in colorMap. A missing
	 * entry throws IllegalStateException naming the key, so every plotted row needs a colour.
	 */
	@Override
	public Paint getSeriesPaint(int series) {
		String key = GridChartRenderer.memberKey(chartData.getRowPositions()[series]);
		Color col = chartData.getChartOptions().colorMap.get(key);
		if (col!=null) return col;
		
		throw new IllegalStateException("Unable to find color for series: "+key);
	}
}
