/*
 * Produces pie-section labels for a multi-pie chart from the renderer's formatted cell values
 * instead of the raw dataset numbers. setPlot must be called before any label is generated,
 * because generateSectionLabel reads the current pie index from that plot. A percentage share is
 * appended only when the formatted value is not itself a percentage.
 */
package com.calrodor.analyzer.report.render;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;

import com.calrodor.analyzer.report.CellContext;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.PieDataset;

public class MultiplePieLabelGenerator extends StandardPieSectionLabelGenerator {

	private MultiplePiePlot multiplePlot;
	private ChartRenderer formulaBuilder;
	public static final String PERCENT_PATTERN = "0.00%";

	public MultiplePieLabelGenerator(ChartRenderer formulaBuilder) {
		// The label pattern shows only the value, and percentages are formatted with two decimals.
		super("{1}", NumberFormat.getInstance(), new DecimalFormat(
				PERCENT_PATTERN));
		this.formulaBuilder = formulaBuilder;
	}

	void setPlot(MultiplePiePlot plot) {
		multiplePlot = plot;
	}

	/**
	 * Displays the formatted value, followed by the percentage unless the
	 * value is already a percentage.
	 */
	public String generateSectionLabel(PieDataset dataset, Comparable key) {
		PiePlot pie = (PiePlot) multiplePlot.getPieChart().getPlot();
		int pieIndex = pie.getPieIndex();
		// The pie index selects the row and the key's column index selects the column.
		// getPositionsForIndex returns the cell context at index 0 and its parent at index 1.
		int columnIndex = multiplePlot.getDataset().getColumnIndex(key);
		CellContext[] tmp = formulaBuilder
				.getPositionsForIndex(pieIndex, columnIndex);
		CellContext context = tmp[0];
		CellContext parent = tmp[1];
		String value = formulaBuilder.getFormattedValue(context, parent, true);
		StringBuffer outputString = new StringBuffer();
		outputString.append(value);
		// In the library's item array, index 2 holds the section's formatted percentage, for
		// example "1,200 (25.00%)".
		Object[] items = createItemArray(dataset, key);
		if (!value.endsWith("%")) { 
			outputString.append(" (").append(items[2].toString()).append(")");
		}
		// In test mode, each label is recorded as row key, column key and label text.
		if (formulaBuilder.isTestMode()) {
			formulaBuilder.capturedColumns.add(Arrays
					.asList(new String[] {
							multiplePlot.getDataset().getRowKey(pieIndex)
									.toString(), key.toString(),
							outputString.toString() }));
		}
		return outputString.toString();
	}
}
