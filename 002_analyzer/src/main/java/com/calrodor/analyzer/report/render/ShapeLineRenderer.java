package com.calrodor.analyzer.report.render;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.util.ShapeUtilities;

/**
 * Renders a line with shapes at the points; lines skip over null values and
 * connect to the previous non-null point.
 */
public class ShapeLineRenderer extends LineAndShapeRenderer {
    /**
     * Shapes get outlines, and because useFillPaint is false they are filled with the series
     * paint, not white. The line stroke is 3 wide and the outline stroke 5.
     */
    public ShapeLineRenderer() {
		super();
		setToolTipGenerator(new StandardCategoryToolTipGenerator());
		setShapesVisible(true);
	    setDrawOutlines(true);
	    setUseFillPaint(false);
	    setFillPaint(Color.white);
	    setStroke(new BasicStroke(3.0F));
	    setOutlineStroke(new BasicStroke(5.0F));
	}

	/**
	 * JFreeChart calls this once per pass: pass 0 draws the lines, pass 1 the shapes and labels.
	 * This order puts the shapes on top of the lines.
	 */
	public void drawItem(Graphics2D g2,
			CategoryItemRendererState state,
			Rectangle2D dataArea, CategoryPlot plot,
			CategoryAxis domainAxis,
			ValueAxis rangeAxis, CategoryDataset dataset,
			int row, int column, int pass)
	{		
		// if the item is invisible then no need to do anything else...
		if (!getItemVisible(row, column))
			return;

		// if neither  lines no shapes is visible then no need to do anything else...
		if(!getItemLineVisible(row, column) && !getItemShapeVisible(row, column))
			return;

		// check whether we have a data item...
		Number value = dataset.getValue(row, column);
		// A null value draws nothing, but its neighbours are still joined by a line across it.
		if (value == null)
		{
			return;
		}
		// OK we have to draw something...

		// precompute some values we might need
		PlotOrientation orientation = plot.getOrientation();
		double categoryMiddle = domainAxis.getCategoryMiddle(column,
				getColumnCount(), dataArea, plot.getDomainAxisEdge());
		double yy = value.doubleValue();
		double translatedYY = rangeAxis.valueToJava2D(yy,
				dataArea, plot.getRangeAxisEdge());

		// pass 0 is for drawing the lines between points.
		if (pass == 0 && getItemLineVisible(row, column))
		{
			// if we are not on the first column, try to draw the line to the previous column (if possible!)
			// this takes in to account null values...
			if (column != 0)
			{			
				int prevColumn;

				// Scans back to the nearest non-null column, e.g. values at columns 0 and 3 with 1
				// and 2 null draw one line from 0 to 3.
				for (prevColumn=column-1;prevColumn>=0;prevColumn--)
					if (dataset.getValue(row, prevColumn) != null)
						break;

				if (prevColumn >= 0)
				{
					// Non-null here because the scan stopped on it.
					Number previousValue = dataset.getValue(row, prevColumn);
					double prevYY = previousValue.doubleValue();
					double prevCategoryMiddle = domainAxis.getCategoryMiddle(prevColumn,
							getColumnCount(), dataArea, plot.getDomainAxisEdge());

					// translate data values to Java2D space
					double translatedPrevYY = rangeAxis.valueToJava2D(prevYY, dataArea,
							plot.getRangeAxisEdge());

					// create the line to draw
					Line2D.Double line = null;
					if (orientation == PlotOrientation.HORIZONTAL)
						line = new Line2D.Double(translatedPrevYY, prevCategoryMiddle, translatedYY,
								categoryMiddle);
					else if (orientation == PlotOrientation.VERTICAL)
						line = new Line2D.Double(prevCategoryMiddle, translatedPrevYY, categoryMiddle,
								translatedYY);


					// draw the line...
					g2.setPaint(getItemPaint(row, column));
					// Each segment takes the paint and stroke of its right-hand point.
					g2.setStroke(getItemStroke(row, column));
					g2.draw(line);
				}
			}
		}

		// pass 1 draws the shapes and the Item label
		if (pass == 1)
		{
			// translate the shape to the 'java2D' space
			Shape shape = getItemShape(row, column);
			// Translated even when the shape is hidden, because the entity below needs the placed
			// shape.
			if (orientation == PlotOrientation.HORIZONTAL)
				shape = ShapeUtilities.createTranslatedShape(shape, translatedYY, categoryMiddle);
			else if (orientation == PlotOrientation.VERTICAL)
				shape = ShapeUtilities.createTranslatedShape(shape, categoryMiddle, translatedYY);
			
			if(getItemShapeVisible(row, column))
			{
				if(getItemShapeFilled(row, column))
				{
					// Fill the shape
					if (getUseFillPaint())
						g2.setPaint(getItemFillPaint(row, column));
					else
						g2.setPaint(getItemPaint(row, column));
					g2.fill(shape);
				}
				
				// draw the outlines if requested
				if (getDrawOutlines())
				{
					// Paint the outlines
					if (getUseOutlinePaint())
						g2.setPaint(getItemOutlinePaint(row, column));
					else
						g2.setPaint(getItemPaint(row, column));
					g2.setStroke(getItemOutlineStroke(row, column));
					g2.draw(shape);
				}
			}
			
			// handle any item labels
			if (isItemLabelVisible(row, column))
			{
				// The flag yy < 0.0 tells the label placement the value is negative.
				if (orientation == PlotOrientation.HORIZONTAL)
					drawItemLabel(g2, orientation, dataset, row, column, translatedYY,
							categoryMiddle, yy < 0.0);
				else if (orientation == PlotOrientation.VERTICAL)
					drawItemLabel(g2, orientation, dataset, row, column, categoryMiddle,
							translatedYY, yy < 0.0);
			}

			// register the item entity, if entities are collected
			EntityCollection entities = state.getEntityCollection();
			// The entity is added even when the shape is not visible, so tooltips and links still
			// work.
			if (entities != null)
				addItemEntity(entities, dataset, row, column, shape);
		}
	}
}
