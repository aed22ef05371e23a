package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.report.ReportResult;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.data.DataUtilities;
import org.jfree.data.category.CategoryDataset;

/**
 * Simple tool tip generator for categories.
 */
class CategoryTooltipGenerator extends AbstractCellFormatter implements CategoryToolTipGenerator { 

  /**
   * Off by default; setIncludePercent adds the value's share of its column total.
   */
  boolean includePercent = false;
  /**
   * Constructor
   * 
   * @param result
   * @param renderer
   */
  CategoryTooltipGenerator(ReportResult result, ChartRenderer renderer) {
    super(result, renderer);
  }

  public String generateToolTip(CategoryDataset dataset, int series,
      int category) {
    
    StringBuffer tipText = new StringBuffer();
    
    appendMemberPair(tipText, series, category);
    
    // Calculate our percent of total as 
    // the percent of current cell/sum of those in category/column
    String percentNumber = null;
    Number value = dataset.getValue(series, category);
    if (includePercent) {
      if (value != null) {
        // The share is the value over the sum of its category column, so 25 of 200 gives 12.50%. A
        // zero total is double division and yields infinity or NaN rather than an exception.
        double total = DataUtilities.calculateColumnTotal(dataset, category);
        double percent = (value.doubleValue() / total);
        // Format percent with two decimals followed by percent sign
        DecimalFormat percentFormat = new DecimalFormat("0.00%");
        percentNumber = percentFormat.format(percent);
      }
      // The parentheses are written even when the value is null, leaving "()".
      tipText.append(" (");
      if (percentNumber != null) {
        tipText.append(percentNumber);
      }
      tipText.append(")");
    }
    
    appendTooltip(tipText);
    
    if (context.isTestMode()) {
      // Test mode records the series key, category key and tip text.
      context.capturedRows.add(Arrays.asList( 
          new String[] {
              dataset.getRowKey(series).toString(), dataset.getColumnKey(category).toString(), tipText.toString()
          }
      ));
    }
    
    return tipText.toString();
  }

  /**
   * Sets if should include percent in output. Where percent is simple cell's
   * value/ total of its column in dataset.
   * 
   * @param include
   */
  public void setIncludePercent(boolean include) {
    includePercent = include;
  }
  
}
