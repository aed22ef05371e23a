package com.calrodor.analyzer.report.render;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;

import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;

import com.calrodor.analyzer.report.ReportResult;

/**
 * Generator of tooltips for multiple pie charts; each tip describes the cell
 * and, unless it already ends in a percentage, adds the share of the entry
 * within its pie.
 */
public class MultiplePieToolTipGenerator extends AbstractCellFormatter implements PieToolTipGenerator {
	/**
	 * used to find out what row we are
	 */
	private MultiplePiePlot plot;

	private NumberFormat numberFormat = NumberFormat.getInstance();

	/**
	 * E.g. 0.125 formats as "12.50%".
	 */
	private NumberFormat percentFormat = new DecimalFormat("0.00%");

	public static final String DEFAULT_TOOLTIP_FORMAT = "{0}: ({1}, {2})";

	public static final String PERCENT_FORMAT = "0.00%";

	/**
	 * @param result
	 *            data result to be used
	 * @param model
	 *            chart renderer
	 */
	public MultiplePieToolTipGenerator(ReportResult result, ChartRenderer model) {
		super(result, model);
	}

	/**
	 * set the plot associated with this generator, used to find out what row we
	 * are
	 * 
	 * @param plot
	 *            plot for presenting this information
	 */
	public void setPlot(MultiplePiePlot plot) {
		this.plot = plot;
	}

	/**
	 * Generates the tool tip for an entry of the current pie
	 */
	public String generateToolTip(PieDataset dataset, Comparable key) {
		// setPlot must be called first. The row is the index of the pie being drawn.
		PiePlot pp = (PiePlot) plot.getPieChart().getPlot();
		int row = pp.getPieIndex();
		int column = plot.getDataset().getColumnIndex(key);
		StringBuffer result = new StringBuffer();
		appendMemberPair(result, row, column);

		// A text already ending in '%' gets no share appended. An empty text would throw here.
		if (result.charAt(result.length() - 1) != '%') {
			Object[] items = createItemArray(dataset, key);
			result.append(" (");
			result.append(items[2].toString());
			result.append(")");
		}
		appendTooltip(result);
		// In test mode each tooltip is recorded with its row key and column key.
		if (context.isTestMode()) {
			context.capturedRows.add(Arrays.asList(new String[] { plot.getDataset().getRowKey(row).toString(), key.toString(),
					result.toString() }));
		}
		return result.toString();
	}

	/**
	 * Creates an array of items to go to a formatter
	 * 
	 * @param key
	 *            the key
	 * @return the items.
	 */
	protected Object[] createItemArray(PieDataset dataset, Comparable key) {
		Object[] result = new Object[4];
		double total = DatasetUtilities.calculatePieDatasetTotal(dataset);
		// 0 = key
		result[0] = key.toString();
		Number value = dataset.getValue(key);
		// 1 = formatted value
		if (value != null) {
			result[1] = numberFormat.format(value);
		} else {
			result[1] = "null";
		}
		// 2 = share of the total
		double percent = 0.0;
		if (value != null) {
			double d = value.doubleValue();
			// Zero, negative and null values give 0.00%, e.g. 25 of a total of 200 gives 12.50%.
			if (d > 0.0) {
				percent = d / total;
			}
		}
		result[2] = percentFormat.format(percent);
		// 3 = total
		result[3] = numberFormat.format(total);
		return result;
	}

}
