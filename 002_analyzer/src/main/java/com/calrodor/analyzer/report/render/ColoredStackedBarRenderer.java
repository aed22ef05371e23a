/*
 * Colours stacked bars from the chart options' colour map, keyed by the member key of the row
 * position at the series index. A series with no mapped colour throws IllegalStateException
 * instead of falling back to a default paint.
 */
package com.calrodor.analyzer.report.render;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.renderer.category.StackedBarRenderer;

public class ColoredStackedBarRenderer extends StackedBarRenderer {

	private static final long serialVersionUID = 1L;
	private ChartRenderer context;
	

	public ColoredStackedBarRenderer(ChartRenderer context){
		this.context = context;

	}
	
	@Override
	public Paint getSeriesPaint(int series) {
		String seriesName = GridChartRenderer.memberKey(context.getRowPositions()[series]);
		
		Color c = context.getChartOptions().colorMap.get(seriesName);
		if(c == null){
			throw new IllegalStateException("Unable to find color for series: " + seriesName);
		}
		return c;
	}
	

}
