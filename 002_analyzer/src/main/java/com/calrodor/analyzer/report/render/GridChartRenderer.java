package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.report.CellContext;
import com.calrodor.analyzer.report.ReportResult;
import com.calrodor.analyzer.schema.report.BackgroundFillEnum;
import com.calrodor.analyzer.schema.report.ChartLegendPositionEnum;
import com.calrodor.analyzer.schema.report.ChartTypeEnum;
import com.calrodor.analyzer.service.ChartSettings;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mondrian.olap.Member;

/**
 * <code>GridChartRenderer</code> renders a grid of charts based on the result of a report.
 */
public class GridChartRenderer extends AbstractChartRenderer {
  // reference width and height giving the aspect ratio of the grid charts
  private ChartSettings chartDef;
  /**
   * Together with baseHeight this sets the 5:4 aspect ratio for grid cells when there is more than
   * one row. For example, a 250px cell is 200px high.
   */
  private final double baseWidth = 500;
  private final double baseHeight = 400;

  private final int SCROLLBAR_WIDTH = 20;
  
  public static final int MAX_MEMBERS = 50;
  // suppress the title on the grid of charts
  boolean suppressTitle = false;
  

  // members used for each grid chart unit
  private List<Member> members = new ArrayList<Member>();

  // members used for the series legend
  private Map<String, Color> colorMap = new HashMap<String, Color>();
  private List<CellContext> legendMembers = new ArrayList<CellContext>();
  
  // preconfigured instance used to render the series legend
  private ChartSettings gridChartDef;

  public GridChartRenderer(ReportResult reportResult, AnalysisAreaManager manager, ChartSettings chartDef) {
    super(reportResult, manager);
    this.chartDef = chartDef;
    // An unsupported type throws before any member or legend work is done.
    if (!isSupportedType(chartDef.chartType)) {
      throw new IllegalStateException(chartDef.chartType + " is not supported by GridChartRenderer");
    }

    // create a mondrian list of members for the first column data... no consecutive duplicate members
    Member lastItem = null;
    // Only the first member of each non-total row is used. Consecutive repeats collapse into one
    // chart, but a member that reappears later gets another chart.
    for (CellContext node : reportResult.getRowCells()) {
      if (!node.isTotal()) {
        Member curMember = node.getMembers()[0];
        // Members are compared by unique name, not by object identity.
        if (lastItem == null || !lastItem.getUniqueName().equals(curMember.getUniqueName())) {
          members.add(curMember);
          lastItem = curMember;
        }
        // The check runs after the add, so at most MAX_MEMBERS charts are produced.
        if (members.size() >= MAX_MEMBERS) {
          break;
        }
      }
    }

    // create the legend which is the series names
    int index = 0;
    // Each distinct series key gets one legend entry and the next palette colour. The index wraps,
    // so with more series than palette colours the colours repeat.
    for (CellContext cell : reportResult.getColumnCells()) {
      if (!cell.isTotal()) {
        String key = memberKey(cell);
        Color color = (Color)colorMap.get(key);
        if (color == null) {
          color = (Color)getPalette()[index++ % getPalette().length];
          colorMap.put(key,color);
          legendMembers.add(cell);
        }
      }
    }
    
    // create a copy of the main chart def but modify it to use the series legend
    gridChartDef = new ChartSettings(chartDef.width,chartDef.height,chartDef.chartType,report.getChartOptions());
    gridChartDef.seriesList = legendMembers;
    gridChartDef.seriesColors = colorMap;
    
    // mul the max values to use the grid instead of a single chart
    gridChartDef.maxValues *= members.size();
  }
  
  /**
   * The key joins the unique names of every member in the tuple, each followed by "~", such as
   * "[A]~[B]~". This separates series that share a leading member.
   */
  static String memberKey(CellContext cell) {
    Member[] memberList = cell.getMembers();
    StringBuffer key = new StringBuffer();
    for( int i = 0, count = cell.getMembers().length; i<count; i++ ) {
      key.append(memberList[i].getUniqueName()).append("~");
    }
    return key.toString();
  }
  
  private String renderChartHtml() throws IOException {
    ChartImageWriter cw = new ChartImageWriter(reportResult, areaManager, gridChartDef);
    cw.setSuppressTitle(suppressTitle);
    // render into a string buffer
    StringWriter out = new StringWriter();
    PrintWriter printOut = new PrintWriter(out);
    cw.renderLegend(printOut);
    printOut.flush();
    // the HTML for the chart goes into the returned string for later use
    return out.toString();
  }
  
  @SuppressWarnings("boxing")
  public void render(PrintWriter out) throws IOException {

    // handle the case of no data in the report
    int numCharts = members.size();
    // With no charts, only the message is written and no legend is rendered.
    if (numCharts == 0) {
      writeMessage(out, "reportNoDataMsg"); 
      return;
    }
    
    // generate the HTML used to render the series legend
    String legendHtml = renderChartHtml();
    
    // handle the case where we use a fixed number of charts per row
    int netWidth = chartDef.width - SCROLLBAR_WIDTH;
    if ((chartDef.legendPosition == ChartLegendPositionEnum.LEFT) || (chartDef.legendPosition == ChartLegendPositionEnum.RIGHT)) {
      // A side legend shares the row with the charts, so its width comes out of the space left for
      // them.
      netWidth -= gridChartDef.width;
    } 
    int curCount = 0;
    // A double is used so the divisions below are not integer divisions. For example, 7 charts at
    // 3 per row give ceil(7/3.0)=3 rows, and 880px/3 gives 293px cells.
    double numCols = (numCharts>chartDef.maxChartsPerRow) ? chartDef.maxChartsPerRow : numCharts; 
    double numRows = Math.ceil(numCharts / numCols);
    int chartWidth = (int) Math.floor(netWidth / numCols);
    // A single row, or one chart per row, uses the full configured height. Otherwise the height
    // follows the 500:400 ratio, so 293px becomes 234px.
    int chartHeight = (numRows==1 || chartDef.maxChartsPerRow==1) ? chartDef.height : (int) (chartWidth/baseWidth*baseHeight);
    
    // A side legend wider than the available width leaves no room for charts.
    if( chartWidth <= 0 ) {
      writeMessage(out, "reportLegendTooLarge"); 
      return;
    }

    // the individual charts don't use a background so start with a lighter value here
    Color bgColor = chartDef.backgroundColor;
    if( chartDef.backgroundFill==BackgroundFillEnum.GRADIENT ) {
      // Each channel is moved halfway toward white, so 100 becomes 177.
      bgColor = new Color( (255+chartDef.backgroundColor.getRed())/2, 
        (255+chartDef.backgroundColor.getGreen())/2, 
        (255+chartDef.backgroundColor.getBlue())/2);
    }

    out.append("<div id='gridChartDiv' style='height:").append(Integer.toString(chartDef.height)).append("px;width:")
      .append(Integer.toString(chartDef.width)).append("px;");
      // Vertical scrolling is only needed when the charts wrap onto more than one row.
      if(numRows>1) out.append("overflow-x:hidden;overflow-y:auto;");
      out.append("background-color: ").append(ChartSettings.toHexColor(bgColor)).append(";");
       out.append("'>");
    
    // render charts for each column of data
    out.append("<table id='gridChartTable'>");
    for( int row=0; row < numRows; row++ ) {
        if( row==0 && chartDef.legendPosition == ChartLegendPositionEnum.TOP ) {
            writeLegendRow(out, legendHtml, numCols);
        }
        out.append("<tr>");
        if( row==0 && chartDef.legendPosition == ChartLegendPositionEnum.LEFT ) {
        	writeLegendCell( out, legendHtml, numRows );
        }
        for( int col=0; col < numCols; col++ ) {
            out.append("<td class='gridChartItem'>");
            curCount++;
            if( curCount <= numCharts ) {
                // create a settings for the one small cell from the larger grid of settings
                ChartSettings ci = new ChartSettings(chartWidth, chartHeight, chartDef.chartType, report.getChartOptions());
                ci.backgroundColor = bgColor;
                // save a reference to the mondrian data
                ci.member = members.get(curCount-1);
                ci.seriesColors = colorMap;
                // setup the renderer to handle just this column of data
                ChartImageWriter cw = new ChartImageWriter(reportResult, areaManager, ci);
                cw.setSuppressTitle(suppressTitle);
                cw.renderChart(out);
                out.append("</td>");
            }
        }
        if( row==0 && chartDef.legendPosition == ChartLegendPositionEnum.RIGHT ) {
        	writeLegendCell( out, legendHtml, numRows );
        }
        // This spacer column spans all rows and matches the SCROLLBAR_WIDTH taken off netWidth.
        if( row==0 ) out.append("<td style='width: ").append(Integer.toString(SCROLLBAR_WIDTH)).append("px' rowspan='").append(Integer.toString((int)numRows)).append("'></td>");
        out.append("</tr>");
        if( row==numRows-1 && chartDef.legendPosition == ChartLegendPositionEnum.BOTTOM ) {
        	writeLegendRow( out, legendHtml, numCols );
        }
    }
    out.append("</table></div>");

    out.flush();
  }

  private void writeLegendRow( PrintWriter out, String htmlMarkup, double numCols ) {
	StringBuilder s = new StringBuilder();
	s.append("<tr><td style='vertical-align: middle;' colspan='")
	 .append(Integer.toString((int) numCols))
	 .append("'>");
	out.append(s.toString());
	out.append(htmlMarkup);
	out.append("</td></tr>");
  }
  
  private void writeLegendCell( PrintWriter out, String htmlMarkup, double numRows ) {
	// This centres the legend against the grid height. When the legend is taller than the grid,
	// the padding is clamped to zero.
	int padTop = (int) ((chartDef.height-gridChartDef.height)/2);
	if (padTop < 0) {
		padTop = 0;
	}
	StringBuilder s = new StringBuilder();
	s.append( "<td style='vertical-align: top; padding-top:" )
	 .append( padTop )
	 .append( "px' rowspan='" )
	 .append( Integer.toString( (int) numRows ) )
	 .append( "'>" );
	out.append( s.toString() );
	out.append( htmlMarkup );
	out.append( "</td>" );
  }
  
  public void setSuppressTitle(boolean state) {
    this.suppressTitle = state;
  }

  public ChartSettings getGridChartDef() {
    return gridChartDef;
  }

  public static boolean isSupportedType(ChartTypeEnum cte) {
    switch (cte) {
      case VERTICAL_BAR:
      case STACKED_VERTICAL_BAR:
      case PCT_STACKED_VERTICAL_BAR:
      case HORIZONTAL_BAR:
      case STACKED_HORIZONTAL_BAR:
      case PCT_STACKED_HORIZONTAL_BAR:
      case LINE:
      case STACKED_AREA:
        return true;
      default:
    }
    return false;
  }
}
