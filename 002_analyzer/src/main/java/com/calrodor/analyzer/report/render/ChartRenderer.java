/*
 * Turns a one- or two-axis report result into a JFreeChart category dataset, then renders it as a
 * PNG chart or legend in a temp file and writes the HTML that shows it. The constructor does all
 * the preparation in a fixed order: fonts, filtered row and column positions, the value axis
 * label, link information, the dataset, the legend decision and the default size. Afterwards
 * renderChartHtml or renderLegendHtml builds the chart, styles it, writes the image and emits an
 * HTML comment plus an img tag. The shared ChartSettings object is read throughout, and its width
 * and height are written back here, so the img tag always carries the size actually drawn.
 * maxValuesExceeded is set while the dataset is built and read when the tag is written.
 */
package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.report.CellContext;
import com.calrodor.analyzer.report.LevelSortInfo;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportResult;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.BackgroundFillEnum;
import com.calrodor.analyzer.schema.report.ChartDisplayUnits;
import com.calrodor.analyzer.schema.report.ChartTypeEnum;
import com.calrodor.analyzer.schema.report.LinkEnum;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.Message;
import com.calrodor.analyzer.schema.report.MessageType;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.ChartSettings;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.util.AnalyzerUtils;
import com.calrodor.analyzer.util.CubeUtil;
import com.calrodor.analyzer.util.ReportHelper;
import com.calrodor.analyzer.util.XmlBinder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mondrian.olap.Member;
import mondrian.olap.Property;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.encoders.EncoderUtil;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.ImageMapUtilities;
import org.jfree.chart.imagemap.StandardURLTagFragmentGenerator;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.data.Range;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.Size2D;
import org.jfree.util.ShapeUtilities;
import org.jfree.util.TableOrder;

public class ChartRenderer extends AbstractChartRenderer
{
    private static Log log = LogFactory.getLog(ChartRenderer.class);

    private final static String DEFAULT_FONT_FAMILY = "SansSerif";

    String defaultLabel = "";

    /**
     * Fonts are built once in the constructor; the title is bold at label size plus 4 and pie
     * labels plain at label size minus 1, so a label size of 10 gives a 14-point title and 9-point
     * pie labels.
     */
    Font titleFont;

    Font axisFont;

    Font pieLabelFont;

    Font legendFont;

    /**
     * Set only when a member is selected, to that member's caption; otherwise it stays null and
     * every chart is built without a title.
     */
    String chartTitle;

    /**
     * Joined display labels of the attributes that form the categories: column attributes for a
     * one-axis result, row attributes for two axes.
     */
    String categoryAxisLabel;

    /**
     * The single visible measure's label, or empty for several measures, followed by the localized
     * display-units text when values are scaled.
     */
    String valueAxisLabel;

    // For testing support
    boolean testMode = false;

    /**
     * Shared settings object; this class writes defaults and computed sizes back into its width
     * and height, so the caller sees the final image size.
     */
    private final ChartSettings chartOptions;

    /**
     * Either the explicit series list from the options or the row axis positions without
     * predicates; series indices used by getPositionsForIndex refer into this array.
     */
    private CellContext[] rowPositions;

    /**
     * Column axis positions without predicates, further limited to the selected member when there
     * is one.
     */
    private CellContext[] columnPositions;

    // Captured row and column positions(used when testMode = true)
    List<List<String>> capturedRows;

    List<List<String>> capturedColumns;

    // Set when the number of rows or columns exceeds the configured maximum
    boolean maxValuesExceeded = false;

    /**
     * Assigned exactly once in the constructor's axis-count switch; every plot built by
     * createChart reads this same dataset.
     */
    final DefaultCategoryDataset dataset;

    /**
     * True when there is exactly one visible measure and at least one row or column attribute;
     * buildMemberLabel then leaves measure members out of series and category labels.
     */
    boolean hasSingleMeasureWithDims = false;

    boolean showLegend = true;

    /**
     * Caches, per measure unique name, whether the measure's format expression is a percent
     * format; filled lazily the first time buildMemberLabel meets that measure.
     */
    Map<String, Boolean> measureFormats = new HashMap<String, Boolean>();

    List<Measure> measures = new ArrayList<Measure>();

    /**
     * Describes which level, if any, chart items link to; computed once by initLinkInfo and
     * exposed through getLinkInfo.
     */
    private LevelBinding linkInfo;

    public ChartRenderer(ReportResult reportResult, AnalysisAreaManager manager, ChartSettings chartOptions)
    {
        // The superclass supplies the inherited reportDefinition, localizationService and
        // attributeMap used below, so it must run first.
        super(reportResult, manager);
        this.chartOptions = chartOptions;

        // Configured font families, overridable by the chart options
        AppContext cvAppContext = manager.getCVAppContext();
        // Configured font families fall back to SansSerif when the property is not set.
        String titleFontFamily = cvAppContext.getProperty("chart.title.font", DEFAULT_FONT_FAMILY);
        String labelFontFamily = cvAppContext.getProperty("chart.axis.font", DEFAULT_FONT_FAMILY);
        String legendFontFamily = labelFontFamily;

        // User-selected fonts override the configured ones
        if (!chartOptions.labelFontFamily.equals("Default"))
        {
            titleFontFamily = chartOptions.labelFontFamily;
            labelFontFamily = chartOptions.labelFontFamily;
        }

        if (!chartOptions.legendFontFamily.equals("Default"))
            legendFontFamily = chartOptions.legendFontFamily;

        String pieLabelFontFamily = cvAppContext.getProperty("chart.label.font", DEFAULT_FONT_FAMILY);
        titleFont = new Font(titleFontFamily, Font.BOLD, (chartOptions.labelSize + 4));
        axisFont = new Font(labelFontFamily, chartOptions.labelStyle, chartOptions.labelSize);
        legendFont = new Font(legendFontFamily, chartOptions.legendStyle, chartOptions.legendSize);
        pieLabelFont = new Font(pieLabelFontFamily, Font.PLAIN, (chartOptions.labelSize - 1));

        // Only visible measures count for labels and legend rules below.
        measures = reportDefinition.getVisibleMeasures();

        // An explicit series list is used as given, without the predicate filtering applied to
        // axis positions.
        if (chartOptions.seriesList != null)
            rowPositions = chartOptions.seriesList.toArray(new CellContext[0]);
        else
            rowPositions = filterPositions(reportResult.getRowAxes(), true);
        
        // Columns are filtered with allMembers false, so with a selected member only positions
        // whose first member is that very member object remain.
        columnPositions = filterPositions(reportResult.getColumnAxes(), false);
        
        // With one measure its label becomes the value axis label; the flag is cleared again when
        // neither axis has attributes, so the measure name still appears in labels.
        if(measures.size() == 1)
        {
            valueAxisLabel = getMeasureLabel(measures.get(0));
            hasSingleMeasureWithDims = true;
            if(reportDefinition.getColumnAttributes().size() == 0 && reportDefinition.getRowAttributes().size() == 0)
                hasSingleMeasureWithDims = false;
        }
        else
        {
            valueAxisLabel = "";
        }

        // Scaled values get a suffix, e.g. "Sales" becomes "Sales - " followed by the localized
        // text keyed by dlgChartOption_ plus the units value.
        if(chartOptions.displayUnits != ChartDisplayUnits.UNITS_0)
        {
            if(valueAxisLabel.length() != 0)
                valueAxisLabel += " - ";
            valueAxisLabel += this.localizationService.getString("dlgChartOption_" + chartOptions.displayUnits.toString());
        }

        if(chartOptions.hasMember())
            chartTitle = chartOptions.member.getCaption();
        
        
        // Must run before any chart is created, since the URL generators are given this renderer
        // and linkInfo is read through getLinkInfo.
        initLinkInfo();

        switch(reportResult.getAxisCount())
        {
        // The default label falls through to case 0, so any axis count other than 1 or 2 throws.
        default:
        case 0:
            throw new IllegalArgumentException("ChartRenderer requires a 1 or 2 dimensional result");

        case 1:
            // A single axis turns its positions into categories labelled by column attributes and
            // starts with no legend.
            dataset = buildOneDimDataset();
            categoryAxisLabel = buildAttributeLabel(reportResult.getReportSpec().getColumnAttributes());
            showLegend = false;
            break;
        case 2:
            // Two axes give one series per row and one category per column, labelled by row
            // attributes.
            dataset = buildTwoDimDataset();
            categoryAxisLabel = buildAttributeLabel(reportResult.getReportSpec().getRowAttributes());
            break;
        }
        
        // Do checks to hide legend if possible to not waste space on screen render
        if(reportDefinition.getColumnAttributes().size() == 0 && measures.size() == 1)
            showLegend = false;

        if(reportDefinition.getRowAttributes().size() == 0 && measures.size() == 1)
            showLegend = false;
        
        if(reportDefinition.getRowAttributes().size() == 0 && reportDefinition.getColumnAttributes().size() == 0 
                && measures.size() > 1)
            showLegend = true;
        
        if(chartOptions.hasMember())
            showLegend = false;
        
        if(chartOptions.chartType == ChartTypeEnum.MULTIPLE_PIE)
            showLegend = true;

        if(!chartOptions.showLegend)
            showLegend = false;

        // Default chart size
        if((chartOptions.height == -1))
            chartOptions.height = 300;

        if((chartOptions.width == -1))
            chartOptions.width = 500;
    }

    // Keeps positions without predicates and, unless allMembers is set, only those of the selected member
    private CellContext[] filterPositions(CellContext[] positions, boolean allMembers)
    {
        if(positions == null)
            return null;
        List<CellContext> fixedPositions = new ArrayList<CellContext>();
        for(CellContext pos : positions)
            if(pos.hasPredicate() == false)
            {
                if(!allMembers && chartOptions.member != null)
                {
                    if(pos.getMembers()[0] == chartOptions.member)
                        fixedPositions.add(pos);
                }
                else
                    fixedPositions.add(pos);
                
            }
        return fixedPositions.toArray(new CellContext[0]);
    }
    
    /**
     * Builds a fresh chart from the shared dataset on each call; each chart type maps to an
     * orientation and builder, and the multiple pie uses its own URL and tooltip generators.
     */
    private JFreeChart createChart()
    {
        ChartUrlGenerator urlGen = new ChartUrlGenerator(this);
        CategoryTooltipGenerator tooltipGen = new CategoryTooltipGenerator(reportResult, this);

        MultiplePieToolTipGenerator pieToolTip = new MultiplePieToolTipGenerator(reportResult, this);
        JFreeChart chart = null;
        switch (chartOptions.chartType)
        {
        case VERTICAL_BAR:
            chart = createBarChart(PlotOrientation.VERTICAL, urlGen, tooltipGen);
            break;

        case STACKED_VERTICAL_BAR:
            chart = createStackedBarChart(PlotOrientation.VERTICAL, urlGen, tooltipGen, false);
            break;

        case PCT_STACKED_VERTICAL_BAR:
            chart = createStackedBarChart(PlotOrientation.VERTICAL, urlGen, tooltipGen, true);
            break;

        case HORIZONTAL_BAR:
            chart = createBarChart(PlotOrientation.HORIZONTAL, urlGen, tooltipGen);
            break;

        case STACKED_HORIZONTAL_BAR:
            chart = createStackedBarChart(PlotOrientation.HORIZONTAL, urlGen, tooltipGen, false);
            break;

        case PCT_STACKED_HORIZONTAL_BAR:
            chart = createStackedBarChart(PlotOrientation.HORIZONTAL, urlGen, tooltipGen, true);
            break;

        case LINE:
            chart = createLineChart(PlotOrientation.VERTICAL, urlGen, tooltipGen);
            break;

        case STACKED_AREA:
            chart = createStackedAreaChart(PlotOrientation.VERTICAL, urlGen, tooltipGen);
            break;

        case MULTIPLE_PIE:
            // BY_ROW makes one small pie per dataset row.
            chart = createMultiplePieChart(TableOrder.BY_ROW, new MultiplePieUrlGenerator(this), pieToolTip);
            break;

        default:
            throw new RuntimeException("An unknown Chart Type was requested");
        }

        // Stacked charts include percentages in their tooltips
        switch (chartOptions.chartType)
        {
        case STACKED_VERTICAL_BAR:
        case PCT_STACKED_VERTICAL_BAR:
        case STACKED_HORIZONTAL_BAR:
        case PCT_STACKED_HORIZONTAL_BAR:
        case STACKED_AREA:         
            tooltipGen.setIncludePercent(true);
            break;
        }

        // Only a chart built with a title, that is with a selected member, has one to colour.
        if(chart.getTitle() != null)
        {
            // the text color
            chart.getTitle().setPaint(chartOptions.labelColor);
            
        }
        return chart;
    }

    @SuppressWarnings("unchecked")
    private void styleCategoryPlot(CategoryPlot plot)
    {
        plot.setRangeGridlinesVisible(true);
        plot.setRangeGridlinePaint(new Color(216, 216, 216));
        plot.setRangeGridlineStroke(new BasicStroke(1.0f));
        plot.setRangeCrosshairVisible(false);

        // Format X-axis
        final CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setLabelFont(axisFont);
        domainAxis.setLabelPaint(chartOptions.labelColor);
        domainAxis.setTickLabelFont(axisFont);
        domainAxis.setTickLabelPaint(chartOptions.labelColor);
        domainAxis.setMaximumCategoryLabelWidthRatio(100.0f);
        domainAxis.setAxisLineVisible(false);
        domainAxis.setAxisLinePaint(new Color(204, 204, 204));
        // Horizontal bar charts keep their category labels unrotated; all other category charts
        // tilt them by 45 degrees.
        if ((chartOptions.chartType == ChartTypeEnum.HORIZONTAL_BAR)
                || (chartOptions.chartType == ChartTypeEnum.STACKED_HORIZONTAL_BAR)
                || (chartOptions.chartType == ChartTypeEnum.PCT_STACKED_HORIZONTAL_BAR))
        {
        }
        else
            // Rotate the labels up
            domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);

        // Format Y-axis
        NumberAxis rangeAxis = ((NumberAxis) plot.getRangeAxis());
        rangeAxis.setLabelFont(axisFont);
        rangeAxis.setLabelPaint(chartOptions.labelColor);
        rangeAxis.setAxisLineVisible(true);
        rangeAxis.setAxisLinePaint(new Color(204, 204, 204));       
        rangeAxis.setTickMarksVisible(true);
        
        // this scales the tick marks
        rangeAxis.setTickMarkStroke(new BasicStroke(2.0f));

        rangeAxis.setTickLabelFont(axisFont);
        rangeAxis.setTickLabelPaint(chartOptions.labelColor);
        // Percent-stacked bars plot fractions, so the axis tops out at 1.0 and 0.25 is shown as
        // 25%; other charts get tick units on whole numbers.
        if ((chartOptions.chartType == ChartTypeEnum.PCT_STACKED_HORIZONTAL_BAR)
                || (chartOptions.chartType == ChartTypeEnum.PCT_STACKED_VERTICAL_BAR))
        {
            rangeAxis.setUpperBound(1.0);
            rangeAxis.setNumberFormatOverride(NumberFormat.getPercentInstance());
        }
        else
            rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

    }

    @SuppressWarnings("deprecation")
    private void stylePiePlot(MultiplePiePlot plot)
    {
        plot.setOutlinePaint(null);

        // in pie plots, lots to style
        plot.getPieChart().getTitle().setPaint(chartOptions.labelColor);
        plot.getPieChart().getTitle().setFont(axisFont);

        PiePlot piePlot = (PiePlot) plot.getPieChart().getPlot();

        piePlot.setShadowPaint(Color.LIGHT_GRAY);
        piePlot.setBaseSectionOutlinePaint(Color.white);
        // This inner supplier decides the pie section colours, taking over from the palette
        // supplier applyChartStyle set on the outer plot.
        piePlot.setDrawingSupplier(new CyclingDrawingSupplier(getSeriesColors()));

        // Compress the pie charts as much as possible.
        piePlot.setInsets(new RectangleInsets(0, 0, 0, 0));

        // The label generator is given the outer plot before it is attached to the inner pie plot.
        MultiplePieLabelGenerator labelGenerator = new MultiplePieLabelGenerator(this);
        labelGenerator.setPlot(plot);

        piePlot.setLabelGenerator(labelGenerator);
        piePlot.setLabelFont(pieLabelFont);
        piePlot.setLabelPaint(chartOptions.labelColor);
        
        piePlot.setLabelOutlinePaint(null);
        piePlot.setLabelBackgroundPaint(null);
        piePlot.setLabelShadowPaint(null);

        piePlot.setLabelLinksVisible(true);

        // Leave only a small margin around the plot
        plot.setInsets(new RectangleInsets(1, 1, 1, 1));
    }

    /**
     * Applies generic plot styling first and then the category or pie styling, whose settings
     * override the generic insets; then sets the chart background and legend appearance.
     */
    private void applyChartStyle(JFreeChart chart)
    {
        Plot plot = chart.getPlot();

        plot.setInsets(new RectangleInsets(10, 10, 10, 10));
        plot.setOutlinePaint(null);
        plot.setBackgroundPaint(null);
        plot.setDrawingSupplier(new PaletteDrawingSupplier(getSeriesColors()));

        if (plot instanceof CategoryPlot)
        {
            styleCategoryPlot((CategoryPlot) plot);
        }
        else if (plot instanceof MultiplePiePlot)
        {
            stylePiePlot((MultiplePiePlot) plot);
        }

        // Solid background by default; with a gradient fill and no selected member it becomes a
        // vertical gradient from backgroundColorEnd at the top to backgroundColor at the chart's
        // height.
        chart.setBackgroundPaint(chartOptions.backgroundColor);

        // gradient chart background, unless a member is selected
        if (!chartOptions.hasMember() && (chartOptions.backgroundFill == BackgroundFillEnum.GRADIENT))
        {
            chart.setBackgroundPaint(new GradientPaint(0, 0, chartOptions.backgroundColorEnd, 0, chartOptions.height,
                    chartOptions.backgroundColor, false));
        }

        // apply styling to legend
        LegendTitle legend = chart.getLegend();
        // A legend exists only when showLegend was true at chart construction.
        if (legend != null)
        {
            legend.setItemFont(legendFont);
            // this is the legend label color
            legend.setItemPaint(chartOptions.legendColor);
            legend.setMargin(10, 0, 10, 10);
            legend.setBorder(BlockBorder.NONE);
            legend.setPadding(5, 10, 5, 10);

            // manage the position
            switch (chartOptions.legendPosition)
            {
            case TOP:
                legend.setPosition(RectangleEdge.TOP);
                break;
            case RIGHT:
                legend.setPosition(RectangleEdge.RIGHT);
                break;
            case BOTTOM:
                legend.setPosition(RectangleEdge.BOTTOM);
                break;
            case LEFT:
                legend.setPosition(RectangleEdge.LEFT);
                break;
            default:
                break;
            }

            // this is the legend bkgrnd color
            legend.setBackgroundPaint(chartOptions.legendBackgroundColor);
            // this is the color of the box round the legend
            legend.setBorder(new BlockBorder(Color.LIGHT_GRAY));
        }
    }

    /**
     * Renders only the legend of a freshly built chart: it is arranged within the current width
     * and height, and those options are then replaced by the legend's rounded-up size, e.g. 123.4
     * by 56.2 becomes 124 by 57. The chart must have a legend, so callers reach this only when
     * showLegend is true.
     */
    File writeLegendImage(PrintWriter writer) throws IOException
    {
        JFreeChart chart = createChart();
        applyChartStyle(chart);
        
        OutputStream stream = null;
        File chartFile = null;
        String tempDirectory = null;
        try
        {
            // Test mode writes images to a fixed relative directory instead of the application
            // temp directory.
            if(testMode)
                tempDirectory = "bin/testlog/";
            else
                tempDirectory = AnalyzerUtils.getTempDir();
            chartFile = AnalyzerUtils.createTempFile("png", tempDirectory);
         
            LegendTitle legend = chart.getLegend();
            // This scratch image only provides a Graphics2D for measuring the legend; the real
            // image is created after the size is known.
            Graphics2D g2 = new BufferedImage(chartOptions.width, chartOptions.height,                    
                            BufferedImage.TYPE_INT_ARGB).createGraphics();
            RectangleConstraint constraint = new RectangleConstraint(chartOptions.width, new Range(0, chartOptions.width),
                            LengthConstraintType.RANGE, chartOptions.height, new Range(0, chartOptions.height),
                            LengthConstraintType.RANGE);
            Size2D size = legend.arrange(g2, constraint);
            
            chartOptions.width = (int) Math.ceil(size.getWidth());
            chartOptions.height = (int) Math.ceil(size.getHeight());
        
            BufferedImage legendImage = new BufferedImage(chartOptions.width, chartOptions.height,
                            BufferedImage.TYPE_INT_ARGB);
            g2 = legendImage.createGraphics();
            // Draws into an image of exactly the arranged size so the PNG has no empty margin.
            legend.draw(g2, new Rectangle2D.Double(0, 0, chartOptions.width, chartOptions.height));
            g2.dispose();
            // Write the image to the temp file (JFreeChart)
            stream = new BufferedOutputStream(new FileOutputStream( chartFile ));
            try
            {
                EncoderUtil.writeBufferedImage(legendImage, "png", stream);
            }
            finally {
                stream.close();
            }
            
            return chartFile;
        }
        catch (IOException error)
        {
            // IO failures are logged and rethrown unchanged to the caller.
            log.error(error.toString(), error);
            throw error;
        }
    }

    /**
     * Saves the full chart as a PNG at the configured size while collecting item entities, then
     * writes an HTML image map named after the file, which writeImgTag references through usemap.
     */
    File writeChartImage(PrintWriter writer) throws IOException
    {
        JFreeChart chart = createChart();
        applyChartStyle(chart);
        
        ChartRenderingInfo info = null;
        File chartFile = null;
        String tempDirectory = null;
        String fileName;
        info = new ChartRenderingInfo(new StandardEntityCollection());
        try
        {
            if(testMode)
                tempDirectory = "bin/testlog/";
            else
                tempDirectory = AnalyzerUtils.getTempDir();
            chartFile = AnalyzerUtils.createTempFile("png", tempDirectory);
            fileName = chartFile.getName();

            // Write the image to the temp file
            ChartUtilities.saveChartAsPNG(chartFile, chart, chartOptions.width, chartOptions.height, info);
            // Write the image map to the PrintWriter
            ImageMapUtilities.writeImageMap(writer, fileName, info, new TooltipFragmentGenerator(),
                    new StandardURLTagFragmentGenerator());

            return chartFile;
        }
        catch (IOException error)
        {
            log.error(error.toString(), error);
            throw error;
        }
    }

    /**
     * Exports the chart to a file and renders the HTML that displays the chart
     *
     * @param writer PrintWriter receiving the image map and the img tag
     * @throws IOException
     */
    public File renderChartHtml(PrintWriter writer) throws IOException
    {
        // The image map is written before the img tag, both through the same underlying writer.
        File chartFile = writeChartImage(new PrintWriter(writer));
        File rc = writeImgTag(writer, chartFile);
        // Inherited bookkeeping marks this renderer as having produced its output once the tag is
        // written.
        markRendered();
        return rc;
    }

    /**
     * Without a legend the width and height are zeroed so the caller sees that no space is needed;
     * nothing is written and null is returned.
     */
    public File renderLegendHtml(PrintWriter writer) throws IOException
    {
        if(!this.showLegend)
        {
            this.chartOptions.height = 0;
            this.chartOptions.width = 0;
            return null;
        }
            
        File legendFile = writeLegendImage(new PrintWriter(writer));
        return writeImgTag(writer, legendFile);
    }
    
    /**
     * Writes a message as XML inside an HTML comment, a warning when values were cut at the
     * maximum and a success otherwise, followed by an img tag whose size comes from the options as
     * last updated.
     */
    private File writeImgTag(PrintWriter writer, File chartFile) throws IOException
    {
        StringWriter strWriter = new StringWriter();
        Message message = new Message();
        message.setId("successGenerateReport");

        //Pass report result message (max values exceeded or success) 
        //to client side via HTML comment.
        if(isMaxValuesExceeded())
        {
            message.setType(MessageType.WARN);
            message.setDetails(manager.getLocalizationService().getString("ExceededMaxChartValues"));
        }
        else
        {
            message.setType(MessageType.SUCCESS);
        }

        writer.append("<!-- ");
        XmlBinder.writeMessage(writer, message, log);
        writer.append(" -->");
        writer.append(strWriter.getBuffer());
        writer.append("<img src='");
        // Outside test mode the image is served through the chart/getChart path with an encoded
        // file name; in test mode the bare file name is used.
        if(!this.testMode)
        {
            writer.append("chart/getChart");
            writer.append("?filename=");
            writer.append(CubeUtil.encodeFileName(this.manager.getCVAppContext(), chartFile.getName()));
        }
        else
        {
            writer.append(chartFile.getName());
        }
        
        writer.append("' width='");
        writer.append(Integer.toString(chartOptions.width));
        writer.append("' height='");
        writer.append(Integer.toString(chartOptions.height));
        writer.append("' style='border:0;'");
        // The map name matches the name writeImageMap used in writeChartImage, linking the image
        // to its tooltips and links.
        writer.append(" usemap='#");
        writer.append(chartFile.getName());
        writer.append("'");
        writeImageAttributes(writer);
        writer.append("/>");
        return chartFile;
    }
    
    // Record all report values with the chart
    private DefaultCategoryDataset buildOneDimDataset()
    {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        String actualLabel = "";
        if (reportResult.getReportSpec().getColumnAttributes().isEmpty() == true)
        {
            for (int index = 0; index < rowPositions.length; index++)
            {
                CellContext rowCell = rowPositions[index];
                actualLabel = buildMemberLabel(rowCell, reportResult.getRowMemberList());

                OrderedLabel key = new OrderedLabel(actualLabel, index);

                switch (chartOptions.chartType)
                {
                case MULTIPLE_PIE:
                    // Pie slices use magnitudes, so a value of -40 becomes 40; null, infinite and
                    // NaN values stay as null gaps.
                    if(filterInfinite(this.getScaledValue(rowCell, null)) != null)
                        dataset.addValue(Math.abs(filterInfinite(this.getScaledValue(rowCell, null)).doubleValue()), key, OrderedLabel.EMPTY);
                    else
                        dataset.addValue(filterInfinite(this.getScaledValue(rowCell, null)), key, OrderedLabel.EMPTY);
                    break;
                default:
                    dataset.addValue(filterInfinite(this.getScaledValue(rowCell, null)), key, OrderedLabel.EMPTY);
                    break;
                }
            }
        }
        else
        {
            String measureLabel = this.getMeasureLabel(measures.get(0));
            int index = 0;

            // The -1 order gives the single series a fixed position before any indexed label.
            OrderedLabel key = new OrderedLabel(measureLabel, -1);
            int rowIdx = 0;
            for (index = 0; index < rowPositions.length; index++)
            {
                CellContext rowCell = rowPositions[index];
                
                if (rowCell.hasPredicate())
                    continue;
                rowIdx++;
                // With maxValues 20 the 21st counted position sets the flag and returns the 20
                // values already added.
                if (rowIdx > this.chartOptions.maxValues)
                {
                    // jump out of the loop with maxed out values
                    maxValuesExceeded = true;                   
                    return dataset;
                }
                actualLabel = buildMemberLabel(rowCell, reportResult.getRowMemberList());

                // The order index is the position's index in rowPositions, not the count of values
                // added.
                OrderedLabel cellKey = new OrderedLabel(actualLabel, index);
                Number scaledValue = this.getScaledValue(rowCell, null);
                switch (chartOptions.chartType)
                {
                case MULTIPLE_PIE:
                    if(filterInfinite(scaledValue) != null)
                        dataset.addValue(Math.abs(filterInfinite(scaledValue).doubleValue()), key, cellKey);
                    else
                        dataset.addValue(filterInfinite(scaledValue), key, cellKey);
                    break;
                default:
                    dataset.addValue(filterInfinite(scaledValue), key, cellKey);
                    break;
                }
            }
        }

        return dataset;
    }
    
    /**
     * Joins display labels as "A, B and C"; with a selected member the first attribute is skipped,
     * e.g. Product, Region, Year gives "Region and Year". A missing display label falls back to
     * the formatted formula, and an empty list gives an empty string.
     */
    private String buildAttributeLabel(List<Attribute> attributes)
    {
        StringBuffer labelFormatter = new StringBuffer();
        int measureStartIdx = 0;
        int numAttributes = attributes.size();
        if(chartOptions.hasMember())
            measureStartIdx = 1;
        for (int measureIdx = measureStartIdx; measureIdx < numAttributes; measureIdx++)
        {
            if(labelFormatter.length() != 0)
            {
                if(measureIdx == (numAttributes - 1)) 
                    labelFormatter.append(" and ");
                else
                    labelFormatter.append(", ");
            }
            Attribute attribute = attributes.get(measureIdx);
            String displayLabel = ReportDefinition.getAttributeDisplayLabel(attribute, "");
            labelFormatter.append(displayLabel != null ? displayLabel : formatFormula(
                    attribute.getFormula(), false));
        }
        return labelFormatter.toString();
    }
    
    /**
     * Joins member captions with "~", skipping the first member when a member is selected and
     * measure members when hasSingleMeasureWithDims is set, e.g. East, Q1, Sales with one measure
     * gives "East~Q1". Returns an empty string when every member is skipped.
     */
    private String buildMemberLabel(CellContext cellContext, List<LevelSortInfo> memberList)
    {
        StringBuffer actualLabel = new StringBuffer();
        boolean firstTime = true;
        for(int memberIdx = 0; memberIdx < cellContext.getMembers().length; memberIdx++)
        {
            Member currMember = cellContext.getMembers()[memberIdx];
            if(chartOptions.hasMember() && (memberIdx == 0))
                continue;
            // Percent-format flags are recorded for every measure member met here, including those
            // left out of the label.
            if(currMember != null && currMember.isMeasure())
            {
                if(!measureFormats.containsKey(currMember.getUniqueName()))
                {
                    Object format = currMember.getPropertyValue(Property.FORMAT_EXP.name);
                    measureFormats.put(currMember.getUniqueName(), ReportHelper.hasPercentFormat(format));
                }
            }
            if(hasSingleMeasureWithDims && currMember != null && currMember.isMeasure())
            {
                // Don't display the measure name of the legend if only one measure is involved
            }
            else
            {
                if(firstTime == false)
                    actualLabel.append("~");

                actualLabel.append(getMemberCaption(cellContext, memberIdx, memberList));
                firstTime = false;
            }
        }
        return actualLabel.toString();
    }
    
    /**
     * Builds one series per row position and one category per column position, each cell scaled
     * and filtered like the one-axis case.
     */
    private DefaultCategoryDataset buildTwoDimDataset()
    {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        int columnCount = columnPositions.length;

        int rowIdx = 0;
        for (int index = 0; index < rowPositions.length; index++)
        {
            CellContext rowCell = rowPositions[index];
            if (rowCell.hasPredicate())
                continue;

            rowIdx++;
            // Exceeding the row limit ends the whole build; rows already added stay in the
            // dataset.
            if (rowIdx > this.chartOptions.maxValues)
            {
                // jump out of the loop with all maxed out values
                maxValuesExceeded = true;
                return dataset;
            }
            String rowLabel = "";
            // A row with no members is labelled with the first visible measure.
            if(rowCell.getMembers().length == 0)
            {
                rowLabel = this.getMeasureLabel(measures.get(0));
            }
            else
            {
                rowLabel += this.buildMemberLabel(rowCell, reportResult.getRowMemberList());
            }
            OrderedLabel key = new OrderedLabel(rowLabel, index);
            int colIdx = 0;
            for (int jndex = 0; jndex < columnCount; jndex++)
            {
                CellContext colCell = columnPositions[jndex];
                if (colCell.hasPredicate())
                    continue;

                colIdx++;
                // Exceeding the column limit only ends this row's inner loop, so every row keeps
                // at most maxValues columns and the flag may be set once per row.
                if (colIdx > this.chartOptions.maxValues)
                {
                    // jump out of inner loop
                    maxValuesExceeded = true;
                    break;
                }
                String columnLabel = buildMemberLabel(colCell, reportResult.getColumnMemberList());

                OrderedLabel cellKey = new OrderedLabel(columnLabel, jndex);
                Number scaledValue = this.getScaledValue(rowCell, colCell);
                switch (chartOptions.chartType)
                {
                case MULTIPLE_PIE:
                    if(filterInfinite(scaledValue) != null)
                        dataset.addValue(Math.abs(filterInfinite(scaledValue).doubleValue()), key, cellKey);
                    else
                        dataset.addValue(filterInfinite(scaledValue), key, cellKey);
                    break;
                default:
                    dataset.addValue(filterInfinite(scaledValue), key, cellKey);
                    break;
                }
            }
        }

        return dataset;        
    }
    
    /**
     * Maps null, NaN and either infinity to null so the dataset holds a gap; any other value is
     * returned as the same object.
     */
    public static Number filterInfinite(Number value)
    {
        if(value == null)
            return null;
        Double numValue = ((Double)(value.doubleValue()));
        if (numValue.isInfinite() || numValue.isNaN())
            return null;
        
        return value;
    }
    
    /**
     * Returns true if the max chart values is exceeded.
     *
     * @return
     */
    public boolean isMaxValuesExceeded()
    {
        return maxValuesExceeded;
    }

    /**
     * @return boolean whether legend is displayed
     */
    public boolean isShowLegend()
    {
        return showLegend;
    }

    /**
     * @return boolean whether test mode is on
     */
    public boolean isTestMode()
    {
        return testMode;
    }

    /**
     * Turns test mode on or off
     *
     * @param set
     */
    public void setTestMode(boolean set)
    {
        testMode = set;
        if (testMode)
        {
            // Capture row and column positions for testing.
            capturedRows = new ArrayList<List<String>>();
            capturedColumns = new ArrayList<List<String>>();
        }
    }

    /**
     * Picks the link target in priority order: any attribute with a dashboard link, then the
     * innermost linked row level, then the innermost linked column level on two axes, then a
     * keep-and-show level. When nothing matches the type stays NONE.
     */
    private void initLinkInfo()
    {
        linkInfo = new LevelBinding();
        linkInfo.hierarchy = LinkType.NONE;
        
        for(Attribute attr: this.attributeMap.values())
        {
            if(attr.getLink() != null && attr.getLink().getType() == LinkEnum.DASHBOARD)
            {
                linkInfo.hierarchy = LinkType.DASHBOARD_LINK;
                return;
            }
        }
            
        if (tryHyperlink(reportResult.getRowMemberList(), true))
            return;

        if (reportResult.getAxisCount() == 2)
        {
            if (tryHyperlink(reportResult.getColumnMemberList(), false))
                return;
        }

        // Line, stacked area, multiple pie and single-column multi charts prefer the column
        // levels, or row levels for one axis, marked not hidden; other charts try row levels
        // marked hidden first and then column levels.
        if ((chartOptions.chartType == ChartTypeEnum.LINE) || (chartOptions.chartType == ChartTypeEnum.STACKED_AREA)
                || (chartOptions.chartType == ChartTypeEnum.MULTIPLE_PIE)
                || ((reportDefinition.getColumnAttributes().size() == 1)
                        && reportDefinition.getChartOptions().isShowMultiChart()))
        {
            if (reportResult.getAxisCount() == 2)
            {
                if (tryKeepAndShow(reportResult.getColumnMemberList(), false))
                    return;
            }

            if (reportResult.getAxisCount() == 1)
            {
                if (tryKeepAndShow(reportResult.getRowMemberList(), false))
                    return;
            }
        }
        else
        {
            if (tryKeepAndShow(reportResult.getRowMemberList(), true))
                return;

            if (reportResult.getAxisCount() == 2)
            {
                if (tryKeepAndShow(reportResult.getColumnMemberList(), false))
                    return;
            }
        }
    }

    /**
     * Scans from the innermost level outwards and records the first whose attribute, found by
     * level name, has a link; hidden mirrors isRows and ordinal is the level's list index.
     */
    private boolean tryHyperlink(List<LevelSortInfo> memberList, boolean isRows)
    {
        for (int ii = memberList.size() - 1; ii >= 0; ii--)
        {
            LevelSortInfo info = memberList.get(ii);
            Attribute attr = this.attributeMap.get(info.getName());


            if ((attr != null) && (attr.getLink() != null))
            {
                linkInfo.level = info.getLevel();
                linkInfo.hidden = isRows;
                linkInfo.ordinal = ii;
                linkInfo.hierarchy = LinkType.HYPERLINK;
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false when the list is empty or every level is a leaf, leaving linkInfo as it was.
     */
    private boolean tryKeepAndShow(List<LevelSortInfo> memberList, boolean isRows)
    {
        // Use the innermost level that has a child level
        for (int ii = memberList.size() - 1; ii >= 0; ii--)
        {
            LevelSortInfo info = memberList.get(ii);
            if (info.getLevel().getChildLevel() != null)
            {
                linkInfo.level = info.getLevel();
                linkInfo.hidden = isRows;
                linkInfo.ordinal = ii;
                linkInfo.hierarchy = LinkType.KEEP_AND_SHOW;
                return true;
            }
        }

        return false;
    }

    /**
     * Provides access to the renderer's row axis positions
     * 
     * @return CellContext[]
     */
    public CellContext[] getRowPositions()
    {
        return rowPositions;
    }

    /**
     * Provides access to the renderer's column axis positions
     * 
     * @return CellContext[]
     */
    public CellContext[] getColumnPositions()
    {
        return columnPositions;
    }

    /**
     * @return string of captured row positions
     */
    public String getCapturedRows()
    {
        // Callable only after test mode has been switched on, since only that allocates the lists.
        return this.capturedRows.toString();
    }

    /**
     * @return string of captured column positions
     */
    public String getCapturedColumns()
    {
        return this.capturedColumns.toString();
    }

    /**
     * Finds the cellContext(s) for the row(row) and column (col) axis.
     * 
     * @param row row axis index
     * @param col column axis index
     * @return cellContext array of row and column position (column is null for a one dimensional result)
     */
    CellContext[] getPositionsForIndex(int row, int col)
    {
        CellContext rowPos = null;
        CellContext colPos = null;

        if (reportResult.getAxisCount() == 1)
        {
            if (reportResult.getReportSpec().getColumnAttributes().isEmpty() == true)
            {
                rowPos = getRowPositions()[row];
            }
            else
            {
                rowPos = getRowPositions()[col];
            }
        }
        else
        {
            rowPos = getRowPositions()[row];
            colPos = getColumnPositions()[col];
        }

        return new CellContext[] { rowPos, colPos };
    }

    /**
     * Both generators are given the outer plot before being attached to the inner pie plot, and
     * outlines and background are removed from both plots.
     */
    private JFreeChart createMultiplePieChart(TableOrder order, MultiplePieUrlGenerator urlGent, MultiplePieToolTipGenerator pieToolTip)
    {
        MultiplePiePlot plot = new MultiplePiePlot(dataset);
        plot.setDataExtractOrder(order);

        PiePlot piePlot = (PiePlot) plot.getPieChart().getPlot();
        urlGent.setPlot(plot);
        piePlot.setURLGenerator(urlGent);

        pieToolTip.setPlot(plot);
        piePlot.setToolTipGenerator(pieToolTip);

        piePlot.setBackgroundPaint(null);
        piePlot.setOutlineStroke(null);
        plot.setOutlineStroke(null);

        return new JFreeChart(chartTitle, titleFont, plot, showLegend);
    }

    /**
     * A selected member switches to the ColoredBarRenderer subclass constructed with this
     * renderer; the range axis gets whole-number tick units.
     */
    private JFreeChart createBarChart(PlotOrientation orientation, CategoryURLGenerator urlGen,
            CategoryToolTipGenerator tooltipGen)
    {
        final CategoryAxis domainAxis = new CategoryAxis(categoryAxisLabel);
        final ValueAxis valueAxis = createValueAxis();
        final BarRenderer renderer;
        if(chartOptions.hasMember())
        {
            renderer = new ColoredBarRenderer(this);
        }
        else
        {
            renderer = new BarRenderer();
        }
        renderer.setToolTipGenerator(tooltipGen);
        renderer.setItemURLGenerator(urlGen);
        final CategoryPlot plot = new CategoryPlot(dataset, domainAxis, valueAxis, renderer);
        plot.setOrientation(orientation);

        final JFreeChart chart = new JFreeChart(chartTitle, titleFont, plot, showLegend);
        ((NumberAxis)plot.getRangeAxis()).setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        return chart;
    }

    private JFreeChart createStackedBarChart(PlotOrientation orientation, CategoryURLGenerator urlGen,
            CategoryToolTipGenerator tooltipGen, boolean asPercentages)
    {
        final CategoryAxis domainAxis = new CategoryAxis(categoryAxisLabel);
        final ValueAxis valueAxis = createValueAxis();

        final StackedBarRenderer renderer;
        if(chartOptions.hasMember())
        {
            renderer = new ColoredStackedBarRenderer(this);
        }
        else
        {
            renderer = new StackedBarRenderer();
        }
        renderer.setToolTipGenerator(tooltipGen);
        // As percentages, each category's stack is drawn as fractions of its total, which
        // styleCategoryPlot pairs with an axis ending at 1.0.
        renderer.setRenderAsPercentages(asPercentages);
        renderer.setItemURLGenerator(urlGen);
        final CategoryPlot plot = new CategoryPlot(dataset, domainAxis, valueAxis, renderer);
        plot.setOrientation(orientation);

        return new JFreeChart(chartTitle, titleFont, plot, showLegend);
    }

    private JFreeChart createLineChart(PlotOrientation orientation, CategoryURLGenerator urlGen,
            CategoryToolTipGenerator tooltipGen)
    {
        final CategoryAxis domainAxis = new CategoryAxis(categoryAxisLabel);
        final ValueAxis valueAxis = createValueAxis();
        final LineAndShapeRenderer renderer;
        
        // Ability to Override series line color is available when there is a member present
        if(chartOptions.hasMember())
            renderer = new ColoredRenderer(this);
        else
            renderer = new ShapeLineRenderer();
        
        renderer.setToolTipGenerator(tooltipGen);
        renderer.setItemURLGenerator(urlGen);

        // Marker size follows line width: a width of 2 gives a 4 by 4 circle or square centred on
        // the point, and triangles and diamonds take the width as their size.
        float lineWidth = chartOptions.lineWidth;
        renderer.setStroke(new BasicStroke(lineWidth));
        switch(chartOptions.lineShape)
        {
        case CIRCLE:
            renderer.setShape(new Ellipse2D.Double(-lineWidth, -lineWidth, 2 * lineWidth, 2 * lineWidth));
            break;
        case SQUARE:
            renderer.setShape(new Rectangle2D.Double(-lineWidth, -lineWidth, 2 * lineWidth, 2 * lineWidth));
            break;
        case TRIANGE:
            renderer.setShape(ShapeUtilities.createUpTriangle(lineWidth));
            break;
        case DIAMOND:
            renderer.setShape(ShapeUtilities.createDiamond(lineWidth));
            break;
        case NONE:
            renderer.setShapesVisible(false);
            break;
        // Other shape values keep the renderer's default markers.
        default:
            break;
        }
        
        final CategoryPlot plot = new CategoryPlot(dataset, domainAxis, valueAxis, renderer);
        plot.setOrientation(orientation);

        return new JFreeChart(chartTitle, titleFont, plot, showLegend);
    }

    @SuppressWarnings("unused")
    private JFreeChart createAreaChart(PlotOrientation orientation, CategoryURLGenerator urlGen,
            CategoryToolTipGenerator tooltipGen)
    {
        final CategoryAxis domainAxis = new CategoryAxis(categoryAxisLabel);
        domainAxis.setCategoryMargin(0.0);
        final ValueAxis valueAxis = createValueAxis();
        final AreaRenderer renderer;
        if((chartOptions.hasMember() == false) && (chartOptions.hasSeries() == false))
        {
            renderer = new AreaRenderer();
        }
        else
        {
            renderer = new ColoredAreaRenderer(this);
        }
        
        renderer.setToolTipGenerator(tooltipGen);
        renderer.setItemURLGenerator(urlGen);
        final CategoryPlot plot = new CategoryPlot(dataset, domainAxis, valueAxis, renderer);
        plot.setOrientation(orientation);

        return new JFreeChart(chartTitle, titleFont, plot, showLegend);
    }

    private JFreeChart createStackedAreaChart(PlotOrientation orientation, CategoryURLGenerator urlGen,
            CategoryToolTipGenerator tooltipGen)
    {
        final CategoryAxis domainAxis = new CategoryAxis(categoryAxisLabel);
        // A zero category margin lets adjacent areas meet without gaps.
        domainAxis.setCategoryMargin(0.0);
        final ValueAxis valueAxis = createValueAxis();
        final StackedAreaRenderer renderer;
        if(chartOptions.hasMember())
        {
            renderer = new SeriesColorStackedAreaRenderer(this);
        }
        else
        {
            renderer = new StackedAreaRenderer();
        }
        
        renderer.setToolTipGenerator(tooltipGen);
        renderer.setItemURLGenerator(urlGen);
        final CategoryPlot plot = new CategoryPlot(dataset, domainAxis, valueAxis, renderer);
        plot.setOrientation(orientation);

        return new JFreeChart(chartTitle, titleFont, plot, showLegend);
    }

    /**
     * Package-private access to the shared settings object, including the sizes this class writes
     * back.
     */
    ChartSettings getChartOptions()
    {
        return this.chartOptions;
    }

    LevelBinding getLinkInfo()
    {
        return linkInfo;
    }

    /**
     * Always builds a NumberAxis, which the casts in styleCategoryPlot and createBarChart rely on;
     * with auto range off both limits are required, e.g. 0 and 500 fix the axis to that span.
     */
    private ValueAxis createValueAxis()
    {
        ValueAxis valueAxis = new NumberAxis(valueAxisLabel);
        if(chartOptions.autoRange == false)
        {
            if((chartOptions.valueAxisLowerLimit == null) || (chartOptions.valueAxisUpperLimit == null))
                throw new IllegalStateException("Value axis limits not set");
            
            valueAxis.setRange(new Range(chartOptions.valueAxisLowerLimit, chartOptions.valueAxisUpperLimit));
        }
        return valueAxis;
    }

    /**
     * Divides the superclass value by the power of ten chosen by the display units, e.g. UNITS_3
     * turns 2500000 into 2500.0; null values and UNITS_0 pass through unchanged, and any units
     * value not listed throws. All dataset builders use this, so plotted values match the value
     * axis suffix.
     */
    @Override
    public Number getScaledValue(CellContext rowCell, CellContext columnCell)
    {
        // Optionally scale the value by a power of 10
        Number value = super.getScaledValue(rowCell, columnCell);
        if ((value == null) || (chartOptions.displayUnits == ChartDisplayUnits.UNITS_0))
            return value;

        switch (chartOptions.displayUnits)
        {
        case UNITS_2:
            value = value.doubleValue() / 100;
            break;
        case UNITS_3:
            value = value.doubleValue() / 1000;
            break;
        case UNITS_4:
            value = value.doubleValue() / 10000;
            break;
        case UNITS_5:
            value = value.doubleValue() / 100000;
            break;
        case UNITS_6:
            value = value.doubleValue() / 1000000;
            break;
        default:
            throw new IllegalStateException("Invalid display units: " + chartOptions.displayUnits);
        }

        return value;
    }
}
