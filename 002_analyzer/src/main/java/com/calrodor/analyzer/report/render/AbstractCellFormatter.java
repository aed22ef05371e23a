/*
 * Builds chart tooltip text from report cells. formatMembers labels one cell, and appendMemberPair
 * uses it on the cell pair for a series and category, then adds their value. appendTooltip adds a
 * click hint based on the level binding, which is read from the renderer once in the constructor.
 */
package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.report.CellContext;
import com.calrodor.analyzer.report.LevelSortInfo;
import com.calrodor.analyzer.report.ReportResult;
import com.calrodor.analyzer.schema.report.Attribute;

import java.util.List;

/**
 * Simple utility class that help build toolTips for charts
 * 
 */
public abstract class AbstractCellFormatter {

	protected ReportResult model;
	protected ChartRenderer context;
	LevelBinding cellState;

	public AbstractCellFormatter(ReportResult model, ChartRenderer context) {
		this.context = context;
		this.model = model;
		this.cellState = context.getLevelBinding();
	}

	/**
	 * Joins the label of each member of the cell, in index order, with "~". For example, members
	 * Q1 and Sales give "Q1~Sales", and an empty member array gives "".
	 */
	protected String formatMembers(CellContext cell, List<LevelSortInfo> levels) {
		StringBuffer b = new StringBuffer();
		boolean first = true;
		for (int i = 0; i < cell.getMembers().length; i++) {
			if (!first) {
				b.append("~");
			}
			b.append(context.formatMember(cell, i,
					levels));
			first = false;
		}
		return b.toString();
	}

	/**
	 * The first cell of the pair is labelled with the row member list and the second with the
	 * column member list. For example, "East", "2020" and value 5 give "East and 2020 = 5". If the
	 * second cell is null or a label is empty, the " and " is dropped, giving "East = 5".
	 */
	protected void appendMemberPair(StringBuffer b, int series, int category) {
		CellContext[] pair = context.getCellPair(series, category); // column/row
		CellContext column = pair[0];
		CellContext row = pair[1];

		String rowLabel = formatMembers(column, model.getRowMemberList());
		String value = 	context.formatValue(column, row, true);
		String columnLabel = null;
		if (row != null) {
			columnLabel = formatMembers(row, model.getColumnMemberList());
		}

		boolean first = true;
		if (rowLabel != null && rowLabel.length() > 0) {
			b.append(rowLabel);
			first = false;
		}
		if (columnLabel != null && columnLabel.length() > 0) {
			if (!first) {
				b.append(" and ");
			}
			b.append(columnLabel);
		}
		b.append(" = ");
		b.append(value);
	}

	/**
	 * Appends nothing while no level is bound. KEEP_AND_SHOW offers the child level's caption, and
	 * other link types append the tooltip of the level attribute's link when it has one.
	 */
	protected void appendTooltip(StringBuffer b) {
		if (cellState.level != null) {
			if (cellState.hierarchy == LinkType.KEEP_AND_SHOW) {
				b.append(" - Click to Show "
						+ cellState.level.getChildLevel().getCaption());
			} else {
				Attribute attr = context.attributeMap
						.get(cellState.level.getUniqueName());
				if (attr.getLink().getToolTip() != null) {
					b.append(" - ");
					b.append(attr.getLink().getToolTip());
				}
			}
		}
	}

}
