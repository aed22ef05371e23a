/*
 * Carries one optional overflow mode for multi-chart printing, fixed at construction.
 */
package com.calrodor.analyzer.report.crosstab;

public class PrintSettings {

  /** Overflow handling for multi-chart printing. */
  public static enum Overflow {GROW, FIT, CLIP, PAGE}
  
  private final Overflow overflow;
  
  
  /**
   * With null overflow, export writes a single image file and sends no overflow parameter.
   */
  public PrintSettings() {super(); this.overflow = null;}
  
  public PrintSettings(Overflow overflow) {
    this.overflow = overflow;
  }
  
  public Overflow getOverflow() {return overflow;}
  
}
