package com.calrodor.analyzer.report.render;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import org.jfree.chart.ChartColor;
import org.jfree.chart.plot.DrawingSupplier;

/**
 * Supplies series paints from the caller's colours. Only paint and fill paint are supported.
 */
public class CyclingDrawingSupplier implements DrawingSupplier {

  private int paintIndex = 0;
  private int fillIndex = 0;
  public static final Paint[] DEFAULT_PAINT_SEQUENCE = ChartColor.createDefaultPaintArray();
  private Color[] paints;

  public CyclingDrawingSupplier(Color[] paints) {
    this.paints = paints;
  }

  /**
   * Get the next paint from the configured colors, cycling through them.
   * 
   * @return The <code>Paint</code>.
   */
  public Paint getNextPaint() {
    // The index wraps around the array and keeps advancing across calls on this instance. An empty
    // array makes the modulo throw ArithmeticException.
    return paints[paintIndex++ % paints.length];
  }

  /**
   * Not supported; asserts when assertions are enabled.
   * 
   * @return <code>null</code>.
   */
  public Paint getNextOutlinePaint() {
    assert false;
    return null;
  }

  /**
   * Not supported; asserts when assertions are enabled.
   * 
   * @return <code>null</code>.
   */
  public Stroke getNextStroke() {
    assert false;
    return null;
  }

  /**
   * Not supported; asserts when assertions are enabled.
   * 
   * @return <code>null</code>.
   */
  public Stroke getNextOutlineStroke() {
    assert false;
    return null;
  }

  /**
   * Not supported; asserts when assertions are enabled.
   * 
   * @return <code>null</code>.
   */
  public Shape getNextShape() {
    assert false;
    return null;
  }

  /**
   * Returns the next paint ("fill paint") in a cycle.
   * 
   * @return The ("fill") paint.
   */
  public Paint getNextFillPaint() {
    // Fill paints come from the JFreeChart default sequence, independent of the configured
    // colours.
    Paint result = DEFAULT_PAINT_SEQUENCE[fillIndex % DEFAULT_PAINT_SEQUENCE.length];
    fillIndex++;
    return result;
  }

}
