/*
 * Orders hierarchies by the position ReportDimensions gave each name when it was added.
 */
package com.calrodor.analyzer.report;

import java.util.Comparator;

public class DimensionOrderComparator implements Comparator<OlapHierarchy> {

  private ReportDimensions dimensions;
  
  public DimensionOrderComparator(ReportDimensions dimensions) {
    this.dimensions = dimensions;
  }
  
  public int compare(OlapHierarchy a, OlapHierarchy b) {
    // A name not registered in ReportDimensions gives a null index, and unboxing it throws
    // NullPointerException.
    return dimensions.getDimensionIndex(a.getName()) - dimensions.getDimensionIndex(b.getName());
  }
  
}
