package com.calrodor.analyzer.report.render;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.renderer.category.StackedAreaRenderer;

/**
 * Render statked areas but color each one according to the actual series color.
 *
 */
public class SeriesColorStackedAreaRenderer extends StackedAreaRenderer
{
	private static final long serialVersionUID = 1L;

	/**
	 *  the report rendered which owns this item
	 */
	private ChartRenderer report;
	
	/**
	 * create one of these against a particular render
	 * @param report report engine
	 */
	public SeriesColorStackedAreaRenderer(ChartRenderer report)
	{
		super();
		this.report = report;
	}
	
	/**
	 * @see org.jfree.chart.renderer.category.AbstractCategoryItemRenderer#getSeriesPaint(int)
	 */
	public Paint getSeriesPaint(int series)
	{
		// The series index selects the row position, and the colour is looked up by that member's
		// key. A missing colour throws instead of falling back to a default.
		MemberPair[] rowPositions = report.getRowPositions();
		String seriesUniqueName = GridChartRenderer.memberKey(rowPositions[series]);
		Color c = report.getChartOptions().colorMap.get(seriesUniqueName); 
		if(c==null)
			throw new IllegalStateException("Unable to find color for series: "+seriesUniqueName);
		return c;
	}
}
