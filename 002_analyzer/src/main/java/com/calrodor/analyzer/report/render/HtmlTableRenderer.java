/*
 * Writes a pivot ReportResult as one HTML table with every style inline. writeTable emits, in this
 * order: a highlighted label row per non-measure level of the row member list, the column-header
 * rows with spanned member cells, a colgroup of estimated widths, then one row per row-axis
 * context. Each of those rows holds its header cells followed by one data cell per column. Spans,
 * sorted indexes, label formatting and the axis cell arrays come from PivotTableHtmlRenderer, and
 * the column loops stop early once isInterrupted reports true. A single-axis result gets one data
 * row with no row headers.
 */
package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.report.CellContext;
import com.calrodor.analyzer.report.LevelSortInfo;
import com.calrodor.analyzer.report.ReportResult;
import com.calrodor.analyzer.util.HtmlEncoder;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import mondrian.olap.Util;

public class HtmlTableRenderer extends PivotTableHtmlRenderer {
  public static String tableStyle = "style='vertical-align: middle; padding: 0 0 0 0;"
      + " font-size: 11px; _border-collapse: collapse; border-spacing: 0;table-layout: fixed;width: 0px;'"; //$NON-NLS-1$

  private static String borderRightStyle = " border-right: 1px solid #999;"; //$NON-NLS-1$

  private static String dataCellStyle = " color: #000000; padding: 0 0 0 0;"
      + " vertical-align: middle; border-right: 1px solid #999; border-top: 1px solid #999;"; //$NON-NLS-1$

  private static String highlightBgStyle = " background-color: #ffeeab;"; //$NON-NLS-1$

  private static String columnHeaderStyle = " background-color: #f5f5f5; font-weight: bold;"
      + " text-align: center;"; //$NON-NLS-1$

  private static String subtotalHeaderStyle = " background-color: #f5f5f5; font-weight: bold;"
      + " text-align: center;"; //$NON-NLS-1$

  private static String rowHeaderStyle = " background-color: #d1dcff; text-align: center;"
      + " border-bottom: 2px solid #999;"; //$NON-NLS-1$

  private static String bottomBorderStyle = " border-bottom: 2px solid #999;"; //$NON-NLS-1$

  private static String labelStyle = " style='font-family: verdana; margin: 2px 4px;' "; //$NON-NLS-1$

  private static String rowHeaderLeftStyle = " color: #000000; background-color: #ffeeab;"
      + " vertical-align: middle; border: 1px solid #999; border-right: none; border-bottom: 2px solid #999;"; //$NON-NLS-1$

  //Last column Row Header next to measure
  private static String rowHeaderLastStyle = " color: #000000; background-color: #ffeeab;"
      + " vertical-align: middle; border: 1px solid #999; border-right: 1px solid #999; border-bottom: 2px solid #999;"; //$NON-NLS-1$

  private static String wrappedLabelStyle = " style='font-family: verdana; margin: 2px 4px;overflow: hidden;"
      + " white-space: normal;' "; //$NON-NLS-1$

  private static String leftBorderStyle = "border-bottom: 1px solid #999; border-left: 1px solid #999; "; //$NON-NLS-1$

  private static String valueLabelStyle = " style='font-family: verdana; margin: 2px 4px;' "; //$NON-NLS-1$

  private static String columnTotalStyle = " background-color: #e5e5e5; font-weight: bold;"
      + " border-right: 2px solid #999;"; //$NON-NLS-1$

  private static String lastColumnStyle = " background-color: #f5f5f5; border-right: 2px solid rgb(153,153,153);"; //$NON-NLS-1$

  private static String plainBgStyle = " background-color: #f5f5f5;"; //$NON-NLS-1$

  private static String alignRightStyle = " padding: 0 0 0 0; text-align: right; border-bottom: 1px solid #999; "; //$NON-NLS-1$

  //measure value in cell
  private static String divStyle = "style='font-family: verdana; margin: 2px 4px 2px 4px;'"; //$NON-NLS-1$

  private static String subtotalStyle = "background-color: #e5e5e5; font-weight: bold;"; //$NON-NLS-1$

  private static String subtotalBgStyle = "background-color: #e5e5e5; "; //$NON-NLS-1$

  private static String boldBgStyle = "font-weight: bold; background-color: #d3d3d3;"; //$NON-NLS-1$

  /**
   * Width-estimate constants in pixels. A label's length times charWidth is clamped to the range
   * minColumnWidth to maxColumnWidth.
   */
  private static int charWidth = 6;

  private static int maxColumnWidth = 210;

  private static int minColumnWidth = 80;

  /**
   * Static and shared by every instance; isTruncated compares the superclass cell count against
   * it.
   */
  public static int rowLimit = 9000;

  public HtmlTableRenderer(ReportResult result, AnalysisAreaManager analysisAreaManager) {
    super(result, analysisAreaManager);
  }

  @Override
  public boolean isTruncated() {
    // The comparison is strictly greater, so exactly 9000 cells does not count as truncated.
    if (getCellCount() > rowLimit) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Emits one data td carrying rowindex and colindex attributes. rowContext may be null, as it is
   * for single-axis tables, but colContext is dereferenced and so must not be null.
   */
  private void writeCell(Writer out, int rowIndex, int colIndex, CellContext colContext,
                         CellContext rowContext, boolean drawBorder) throws IOException {
    out.append("<td ");
    out.append("colindex='" + colIndex + "' ");
    out.append("rowindex='" + rowIndex + "' ");

    // The style attribute is opened in one of these branches and closed only after the optional
    // right border, so every branch must leave it open. A row subtotal wins over column subtotals,
    // and a column grand total (predicate only) gets the bold grey background.
    if (rowContext != null && rowContext.hasPredicate()) {
      out.append(" style='" + subtotalStyle + alignRightStyle);
    } else if (colContext.hasPredicate()) {
      if (colContext.isPredicateOnly()) {
        out.append(" style='" + subtotalBgStyle + boldBgStyle + alignRightStyle);
      } else {
        out.append(" style='" + subtotalBgStyle + alignRightStyle);
      }
    } else {
      out.append(" style='" + alignRightStyle);
    }
    if (drawBorder) {
      out.append(borderRightStyle);
    }

    out.append("'");
    out.append(">");

    out.append("<div " + divStyle + ">");
    // The value comes from formatCellValue for the row and column pair and is escaped before it is
    // written.
    String value = HtmlEncoder.escapeHtmlText(formatCellValue(colContext, rowContext, true));
    // An empty value becomes &nbsp; so the cell keeps its height and borders.
    if (value.length() == 0) {
      out.append("&nbsp;");
    } else {
      out.append(value);
    }
    out.append("</div>");
    out.append("</td>");
  }

  @Override
  public void render(Writer out) throws IOException {
    // Writes the table first, then the footer handled by the superclass.
    writeTable(out);
    writeFooter();
  }

  private void writeTable(Writer out) throws IOException {
    // An empty result yields only this message and no table tag.
    if (reportResult.isEmptyResult()) {
      out.append("<b>This report has no data. The current combination of Fields and Filters did" //$NON-NLS-1$
          + " not generate any data.</b>") //$NON-NLS-1$
          .append(Util.nl);
      return;
    }
    int colCount = countDataColumns();
    int rowCount = countDataRows();
    out.append("<table cellspacing='0' " + tableStyle + ">");

    List<Integer> columnWidths = new ArrayList<Integer>();

    // row with colors
    for (int k = 0; k < columnHeaderRowCount && !isInterrupted(); k++) {
      // Writes one row per column-header level, taken from the row member list, skipping measure
      // levels. With two axes a blank cell first spans the row-header columns. The label cell then
      // spans the data columns, capped at 250.
      LevelSortInfo levelInfo = reportResult.getRowMemberList().get(k);
      if (levelInfo.getHierarchy().isMeasures()) {
        continue;
      }
      out.append("<tr valign='top'>");
      if (reportResult.getAxisCount() > 1) {
        out.append("<td style='" + borderRightStyle + "' colspan='" + rowHeaderLevelCount + "' >&nbsp;</td>");
      }
      out.append("<td colindex='0' rowspan='1' colspan='");
      out.append(Integer.toString(Math.min(countDataColumns(), 250)));
      out.append("' style='" + highlightBgStyle + dataCellStyle + "'");
      writeMemberHeader(out, levelInfo);
      final String value = HtmlEncoder.escapeHtmlText(formatLabel(levelInfo.getName(), false));
      out.append("><div " + labelStyle + "title='").append(value).append("'>").append(value).append("</div></td>");
      out.append("</tr>");
    }

    // calculate top row
    if (columnHeaderRowCount == 0 && reportResult.getAxisCount() > 1) {
      // Runs only when there are no column header rows. The row-header level labels are written
      // here, the last one with rowHeaderLastStyle, and each adds an estimated width to
      // columnWidths.
      for (int j = 0; j < rowHeaderLevelCount; j++) {
        LevelSortInfo levelInfo = reportResult.getColumnMemberList().get(j);
        if (j == rowHeaderLevelCount - 1) {
          out.append("<td nowrap style='" + rowHeaderLastStyle + "'");
        } else {
          out.append("<td nowrap style='" + rowHeaderLeftStyle + "'");
        }
        writeMemberHeader(out, levelInfo);
        out.append("><div " + wrappedLabelStyle + ">");
        String value = HtmlEncoder.escapeHtmlText(formatLabel(levelInfo.getName(), false));
        out.append(value);
        out.append("</div></td>");
        columnWidths.add(estimateColumnWidth(value));
      }
    }
    // end of top row

    //columns for every levels
    for (int j = 0; j < columnHeaderRowCount; j++) {
      // In header row j with two axes, the last header row carries the row-header level labels and
      // every earlier row gets one blank cell spanning those columns.
      out.append("<tr valign='top'>");
      if (reportResult.getAxisCount() > 1) {
        if (j == columnHeaderRowCount - 1) {
          for (int k = 0; k < rowHeaderLevelCount; k++) {
            LevelSortInfo levelInfo = reportResult.getColumnMemberList().get(k);
            if (k == rowHeaderLevelCount - 1) {
              out.append("<td nowrap style='" + rowHeaderLastStyle + "'");
            } else {
              out.append("<td nowrap style='" + rowHeaderLeftStyle + "'");
            }
            writeMemberHeader(out, levelInfo);
            out.append("><div " + wrappedLabelStyle + ">");
            String value = HtmlEncoder.escapeHtmlText(formatLabel(levelInfo.getName(), false));
            out.append(value);
            out.append("</div></td>");
            columnWidths.add(estimateColumnWidth(value));
          }
        } else {
          out.append("<td nowrap style='" + borderRightStyle + "' colspan='" + rowHeaderLevelCount + "'>&nbsp;</td>");
        }
      }

      for (int i = 0; i < colCount && !isInterrupted(); i++) {
        CellContext colContext = columnAxisCells[i];
        if (colContext == null) {
          continue;
        }
        // getSortedIndex picks the member position for header row j. getRowIndex supplies the
        // colspan and getColIndex the rowspan, and -1 in either means no cell is written at this
        // position.
        int index = getSortedIndex(colContext, j);
        int colValue = colContext.getRowIndex(index);
        int rowValue = colContext.getColIndex(index);
        if (colValue == -1 || rowValue == -1) {
          continue;
        }

        String value = HtmlEncoder.escapeHtmlText(formatValue(colContext, index, reportResult.getRowMemberList()));
        // Measure headers get the row header style and add a width entry. Grand-total, subtotal
        // and plain member headers differ only in background and weight, and on the last header
        // row each also gets the thick bottom border.
        if (colContext.isMeasureAt(index)) {
          //measures
          out.append("<td style='" + dataCellStyle + rowHeaderStyle + "'");
          columnWidths.add(estimateColumnWidth(value));
        } else if (colContext.isPredicateOnly()) {
          if (j == columnHeaderRowCount - 1) {
            out.append("<td style='" + dataCellStyle + subtotalHeaderStyle + columnHeaderStyle + bottomBorderStyle + "'");
          } else {
            out.append("<td style='" + dataCellStyle + subtotalHeaderStyle + columnHeaderStyle + "'");
          }
        } else if (colContext.hasPredicate()) {
          if (j == columnHeaderRowCount - 1) {
            out.append("<td style='" + dataCellStyle + subtotalHeaderStyle + bottomBorderStyle + "'");
          } else {
            out.append("<td style='" + dataCellStyle + subtotalHeaderStyle + "'");
          }
        } else {
          if (j == columnHeaderRowCount - 1) {
            out.append("<td style='" + dataCellStyle + columnHeaderStyle + bottomBorderStyle + "'");
          } else {
            out.append("<td style='" + dataCellStyle + columnHeaderStyle + "'");
          }
        }

        // writeValueCell's output lands inside the still-open td tag, before the spans and the
        // closing bracket.
        writeValueCell(out, colContext, index);
        out.append(" colspan='").append(Integer.toString(colValue)).append("' rowspan='")
            .append(Integer.toString(rowValue)).append("'");
        out.append(" nowrap title='" + value + "'><div " + wrappedLabelStyle + ">")
            .append(value).append("</div></td>");
      }
      out.append("</tr>");
      out.append(Util.nl);
    }

    // Widths come only from row-header labels and measure headers, in the order they were written,
    // and the col elements follow the header rows.
    out.append("<colgroup>");
    for (final Integer width : columnWidths) {
      out.append("<col width='" + width + "px'>");
    }
    out.append("</colgroup>");

    if (reportResult.getAxisCount() > 1) {
      // all data in cells
      for (int j = 0; j < rowCount; j++) {
        out.append("<tr>");
        // Each row context first writes one header cell per level. Here getColIndex gives the
        // colspan and getRowIndex the rowspan, and -1 in either skips that level.
        CellContext rowContext = rowAxisCells[j];
        for (int k = 0; k < rowHeaderLevelCount; k++) {
          int colValue = rowContext.getColIndex(k);
          int rowValue = rowContext.getRowIndex(k);
          if (colValue == -1 || rowValue == -1) {
            continue;
          }
          out.append("<td ");
          // Subtotal rows use the total style on every level. Otherwise the last level, next to
          // the data, gets the thick right border.
          if (rowContext.hasPredicate()) {
            out.append(" style='" + columnTotalStyle + leftBorderStyle + "'");
          } else {
            if (k == rowHeaderLevelCount - 1) {
              out.append(" style='" + leftBorderStyle + lastColumnStyle + "'");
            } else {
              out.append(" style='" + leftBorderStyle + plainBgStyle + "'");
            }
          }

          writeValueCell(out, rowContext, k);
          out.append(" colspan='").append(Integer.toString(colValue)).append("' rowspan='")
              .append(Integer.toString(rowValue)).append("'>");

          String value = HtmlEncoder.escapeHtmlText(
              formatValue(rowContext, k, reportResult.getColumnMemberList())
          );
          out.append("<div " + valueLabelStyle + " title='").append(value).append("'>").append(value).append("</div></td>");
        }
        for (int i = 0; i < colCount && !isInterrupted(); i++) {
          CellContext colContext = columnAxisCells[i];

          // Only the final column draws the right border.
          writeCell(out, j, i, colContext, rowContext, i == colCount - 1);
        }
        out.append("</tr>");
        out.append(Util.nl);
      }
    } else {
      // For a single axis there is one row of data cells, with rowIndex 0 and no row context.
      out.append("<tr>");
      // add here bottommost columns without row part like 1D on columns, element 1, 2, 3 horizontal
      for (int i = 0; i < colCount && !isInterrupted(); i++) {
        CellContext colContext = columnAxisCells[i];
        writeCell(out, 0, i, colContext, null, i == colCount - 1);
      }
      out.append("</tr>");
      out.append(Util.nl);
    }
    out.append("</table>").append(Util.nl);
  }

  /**
   * For example, 20 characters give 120px, 5 characters give 30 raised to 80, and 50 characters
   * give 300 cut to 210.
   */
  private Integer estimateColumnWidth(final String value) {
    final int valueLength = value.length();
    return Math.max(Math.min(charWidth*valueLength, maxColumnWidth), minColumnWidth);
  }
}
