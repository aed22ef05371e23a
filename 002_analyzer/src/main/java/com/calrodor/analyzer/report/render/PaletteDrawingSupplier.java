/*
 * Supplies series colours to a JFreeChart plot by cycling through a fixed palette, with the same
 * zero-width stroke and the same small circle shape for every series; outline and fill paints are
 * not supported and throw IllegalStateException.
 */
package com.calrodor.analyzer.report.render;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;

import org.jfree.chart.plot.DrawingSupplier;

public class PaletteDrawingSupplier implements DrawingSupplier {
    
    private int paintIndex = 0;
    private Color[] paints;
    
    private BasicStroke defaultStroke = new BasicStroke(0.0F);
    private static Shape defaultShape = new Ellipse2D.Double(-3.0D, -3.0D, 6.0D, 6.0D);
    
    public PaletteDrawingSupplier(Color[] paints) {
        this.paints = paints;
    }
    
    public Paint getNextPaint() {
        // The index grows on every call and wraps by modulo, so with three colours the calls
        // return colours 0, 1, 2, 0, 1. An empty palette fails with ArithmeticException.
        return paints[paintIndex++%paints.length];
    }
    public Paint getNextOutlinePaint() {
        throw new IllegalStateException();
    }
    public Stroke getNextStroke() { return defaultStroke; }
    public Stroke getNextOutlineStroke() { return defaultStroke; }

    public Shape getNextShape() { return defaultShape; }
    public Paint getNextFillPaint() {
        throw new IllegalStateException();
    }
}
