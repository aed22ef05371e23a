/*
 * Produces link URLs for a multiple-pie chart by passing buildLinkUrl the current pie's index and
 * the key's column index in the plot's dataset. setPlot must be called before any URL is
 * generated.
 */
package com.calrodor.analyzer.report.render;

import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.urls.PieURLGenerator;
import org.jfree.data.general.PieDataset;

/**
 * The Pie Url Generator specific for MultiplePie charts.
 * 
 */
public class MultiplePieUrlGenerator extends LinkUrlBuilder implements PieURLGenerator{
  
  private MultiplePiePlot plot;
  
  public MultiplePieUrlGenerator(ChartRenderer context) {
    super(context);
  }

  public void setPlot(MultiplePiePlot plot) {
    this.plot = plot;
  }
  
  public String generateURL(PieDataset arg0, Comparable key, int arg2) {

    PiePlot pp = (PiePlot) plot.getPieChart().getPlot();
    return buildLinkUrl(pp.getPieIndex(), plot.getDataset().getColumnIndex(key));
    
  }

}
