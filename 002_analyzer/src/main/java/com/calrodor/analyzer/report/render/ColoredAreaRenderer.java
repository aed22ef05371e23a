/*
 * JFreeChart area renderer that takes each series colour from the chart options' colour map, keyed
 * by GridChartRenderer.memberKey of the matching row position held by the given ChartRenderer.
 */
package com.calrodor.analyzer.report.render;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.renderer.category.AreaRenderer;

public class ColoredAreaRenderer extends AreaRenderer {
	private static final long serialVersionUID = 1L;
	private ChartRenderer chartData;
	
	public ColoredAreaRenderer(final ChartRenderer chartData) {
		this.chartData = chartData;
	}

	/**
	 * The series index must lie within getRowPositions(). A key with no colour in colorMap throws
	 * IllegalStateException instead of falling back to the renderer's default paint.
	 */
	@Override
	public Paint getSeriesPaint(int series) {
		String key = GridChartRenderer.memberKey(chartData.getRowPositions()[series]);
		Color col = chartData.getChartOptions().colorMap.get(key);
		if (col!=null) return col;
		throw new IllegalStateException("Unable to find color for series: "+key);
	}
}
