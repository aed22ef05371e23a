/*
 * Writes a pivot grid as one HTML table: caption rows for column attributes, column header rows, a
 * colgroup of widths, then one row per data row with its row headers and value cells. writeReport
 * drives it all, reading counts, axis infos and labels from the PivotTableRenderer base,
 * HTML-encoding every label and value with the OWASP encoder, and collecting pixel widths through
 * joinWithAnd as header cells are written. render writes the report and then logs debug output.
 * Loops over data columns stop early when the request timer reports cancellation, yet each open
 * row and the table are still closed.
 */
package com.calrodor.analyzer.report.crosstab;

import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.report.ReportLevel;
import com.calrodor.analyzer.report.QueryResultInfo;
import com.calrodor.analyzer.report.mdx.MDXConstants;
import com.calrodor.analyzer.schema.report.SortOrderEnum;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.owasp.encoder.Encode;

public class HtmlTableRenderer extends PivotTableRenderer implements Serializable {
  private static final long serialVersionUID = 5476154140885768855L;
  /**
   * Public and not final, so other code can replace the table style used by every renderer.
   */
  public static String tableStyle = "style='vertical-align: middle; padding: 0 0 0 0; font-size: 11px; _border-collapse: collapse; border-spacing: 0; table-layout: fixed;width: 0px;'";
  private static String borderRightStyle = " border-right: 1px solid #999;";
  private static String cellBaseStyle = " color: #000000; padding: 0 0 0 0; vertical-align: middle; border-right: 1px solid #999; border-top: 1px solid #999;";
  private static String highlightStyle = " background-color: #ffeeab;";
  private static String centeredHeaderStyle = " background-color: #f5f5f5; font-weight: bold; text-align: center;";
  private static String boldHeaderStyle = " background-color: #f5f5f5; font-weight: bold; text-align: center;";
  private static String highlightedHeaderStyle = " background-color: #d1dcff; text-align: center; border-bottom: 2px solid #999;";
  private static String borderBottomStyle = " border-bottom: 2px solid #999;";
  private static String fontDivStyle = " style='font-family: verdana; margin: 2px 4px;' ";
  private static String totalCellStyle = " color: #000000; background-color: #ffeeab; vertical-align: middle; border: 1px solid #999; border-right: none; border-bottom: 2px solid #999;";
  private static String lastTotalCellStyle = " color: #000000; background-color: #ffeeab; vertical-align: middle; border: 1px solid #999; border-right: 1px solid #999; border-bottom: 2px solid #999;";
  private static String wrappedDivStyle = " style='font-family: verdana; margin: 2px 4px;overflow: hidden; white-space: normal;' ";
  private static String leftBorderStyle = "border-bottom: 1px solid #999; border-left: 1px solid #999; ";
  private static String subtitleDivStyle = " style='font-family: verdana; margin: 2px 4px;' ";
  private static String measureHeaderStyle = " background-color: #e5e5e5; font-weight: bold; border-right: 2px solid #999;";
  private static String lastColumnHeaderStyle = " background-color: #f5f5f5; border-right: 2px solid rgb(153,153,153);";
  private static String columnHeaderBackgroundStyle = " background-color: #f5f5f5;";
  private static String rightAlignedStyle = " padding: 0 0 0 0; text-align: right; border-bottom: 1px solid #999; ";
  private static String divMarginStyle = "style='font-family: verdana; margin: 2px 4px 2px 4px;'";
  private static String boldGrayStyle = "background-color: #e5e5e5; font-weight: bold;";

  private static String grayBackgroundStyle = "background-color: #e5e5e5; ";

  private static String boldLightGrayStyle = "font-weight: bold; background-color: #d3d3d3;";
  /**
   * These three values feed the width calculation in joinWithAnd.
   */
  private static int pixelsPerChar = 6;
  private static int maxColumnWidth = 210;
  private static int minColumnWidth = 80;
  public static int maxCellCount = 9000;

  public HtmlTableRenderer(ReportGrid grid, AnalysisAreaManager manager) {
    super(grid, manager);
  }

  @Override
  public boolean isTooLarge()  {
    // A table counts as too large when the base class's cell count exceeds maxCellCount, 9000
    // unless the public static field is reassigned.
    if (this.cellCount() > maxCellCount) return true;
    return false;
  }

  private void writeCell(Writer writer, int rIndex, int cIndex, QueryResultInfo colAxis, QueryResultInfo rowAxis, boolean writeMargin) throws IOException {
    writer.append("<td ");
    // colindex and rowindex put the grid position of the value into the HTML cell.
    writer.append("colindex='").append(String.valueOf(cIndex)).append("' ");
    writer.append("rowindex='").append(String.valueOf(rIndex)).append("' ");

    // An aggregated row gets bold gray whatever the column; otherwise an aggregated column gets
    // gray, plus bold light gray when it holds only aggregates; all value cells are right-aligned.
    // colAxis is read whenever the row is not aggregated, so it must be non-null then.
    if ((rowAxis != null) && rowAxis.hasAggType()) {
      writer.append(" style='").append(boldGrayStyle).append(rightAlignedStyle);
    } else if (colAxis.hasAggType()) {
      if (colAxis.isAggregateOnly())
         writer.append(" style='").append(grayBackgroundStyle).append(boldLightGrayStyle).append(rightAlignedStyle);
      else
        writer.append(" style='").append(grayBackgroundStyle).append(rightAlignedStyle);
    } else {
      writer.append(" style='").append(rightAlignedStyle);
    }

    // Callers pass writeMargin true only for the last data column, adding a right border that
    // closes the grid.
    if (writeMargin) writer.append(borderRightStyle);
    writer.append("'");

    writer.append(">");
    writer.append("<div ").append(divMarginStyle).append(">");

    // The value is HTML-encoded, and an empty value is written as &nbsp; so the div is never
    // empty.
    String text = Encode.forHtml(getFormattedValue(colAxis, rowAxis));
    if (text.length() == 0) writer.append("&nbsp;");
    else writer.append(text);

    writer.append("</div>");
    writer.append("</td>");
  }

  @Override
  public void render(Writer writer) throws IOException {
    writeReport(writer);
    // logReportDebug runs only after writeReport returns; an IOException skips it.
    logReportDebug();
  }

  private void writeReport(Writer writer) throws IOException {

    // An empty result writes only a message and no table.
    if (this.grid.isEmptyResult()) {
      writer.append("<b>This report has no data. The current combination of Fields and Filters did not generate any data.</b>").append(MDXConstants.LINE_SEPARATOR);
      return;
    }

    int columnAxisDepth = dataColumnCount();
    int rowAxisWidth = dataRowCount();

    writer.append("<table cellspacing='0' ").append(tableStyle).append(">");

    List colWidths = new ArrayList();

    int root;
    ReportLevel axisLevel;

    // Writes one caption row per column attribute whose hierarchy is not the measures. Cancellation stops
    // the loop early.
    for (root = 0; (root < this.columnAttributeCount) && (!reportDef.getRequestTimer().isCancelled()); ++root) {
      axisLevel = (ReportLevel) this.grid.getColumnHeaders().get(root);
      if (!axisLevel.getHierarchy().isMeasures()) {
        writer.append("<tr valign='top'>");
        // With a row axis, a blank cell spanning all row attribute columns keeps the caption above
        // the data columns.
        if (this.grid.getAxisCount() > 1) {
          writer.append("<td style='").append(borderRightStyle).append("' colspan='").append(String.valueOf(this.rowAttributeCount)).append("' >&nbsp;</td>");
        }
        writer.append("<td colindex='0' rowspan='1' colspan='");
        // The caption span is capped at 250 columns, so with 300 data columns it spans 250.
        writer.append(Integer.toString(Math.min(dataColumnCount(), 250)));
        writer.append("' style='").append(highlightStyle).append(cellBaseStyle).append("'");

        writeAttributeHeaderAttributes(writer, axisLevel, null, SortOrderEnum.NONE);
        String memberLabel = Encode.forHtml(getAttributeLabel(axisLevel.getName(), false));
        writer.append("><div ").append(fontDivStyle).append("title='").append(memberLabel).append("'>").
          append(memberLabel).append("</div></td>");
        writer.append("</tr>");
      }

    }

    // With row attributes but no column attributes there are no column header rows, so the row
    // attribute labels are written here and their widths recorded.
    if ((this.columnAttributeCount == 0) && (this.grid.getAxisCount() > 1)) {
      for (root = 0; root < this.rowAttributeCount; ++root) {
        axisLevel = (ReportLevel)this.grid.getRowHeaders().get(root);

        // The last row header cell uses the style whose right border is drawn.
        if (root == this.rowAttributeCount - 1)
          writer.append("<td nowrap style='").append(lastTotalCellStyle).append("'");
        else {
          writer.append("<td nowrap style='").append(totalCellStyle).append("'");
        }

        writeAttributeHeaderAttributes(writer, axisLevel, null, SortOrderEnum.NONE);

        writer.append("><div ").append(wrappedDivStyle).append(">");
        String memberLabel = Encode.forHtml(getAttributeLabel(axisLevel.getName(), false));
        writer.append(memberLabel);
        writer.append("</div></td>");
        colWidths.add(joinWithAnd(memberLabel));
      }
    }

    // One header row per column attribute level; the row attribute labels go in the last of these
    // rows, and earlier rows get a blank spacer across the row header columns.
    for (root = 0; root < this.columnAttributeCount; ++root) {
      ReportLevel colAxis;
      QueryResultInfo info;
      writer.append("<tr valign='top'>");
      if (this.grid.getAxisCount() > 1) {
        if (root == this.columnAttributeCount - 1) {
          for (int c = 0; c < this.rowAttributeCount; ++c) {
            colAxis = (ReportLevel)this.grid.getRowHeaders().get(c);
            if (c == this.rowAttributeCount - 1)
              writer.append("<td nowrap style='").append(lastTotalCellStyle).append("'");
            else {
              writer.append("<td nowrap style='").append(totalCellStyle).append("'");
            }

            writeAttributeHeaderAttributes(writer, colAxis, null, SortOrderEnum.NONE);

            writer.append("><div ").append(wrappedDivStyle).append(">");
            String memberLabel = Encode.forHtml(getAttributeLabel(colAxis.getName(), false));
            writer.append(memberLabel);
            writer.append("</div></td>");

            colWidths.add(joinWithAnd(memberLabel));
          }
        } else {
          writer.append("<td nowrap style='").append(borderRightStyle).append("' colspan='").append(String.valueOf(this.rowAttributeCount)).append("'>&nbsp;</td>");
        }
      }

      for (int c = 0; (c < columnAxisDepth) && (!reportDef.getRequestTimer().isCancelled()); ++c) {
        int start;
        int end;
        info = this.columnAxes[c];
        if (info != null) {
          String memberLabel;
          // resolveSpanIndex maps this header row to a position in the column's info; a -1 from
          // either ordinal skips the cell.
          int spanIndex = resolveSpanIndex(info, root);
          start = info.getDimensionOrdinal(spanIndex);
          end = info.getLevelOrdinal(spanIndex);
          if ((start == -1) || (end == -1))
            continue;

          memberLabel = Encode.forHtml(getMemberLabel(info, spanIndex, this.grid.getColumnHeaders()));

          // Only measure headers add widths here; together with the row header widths recorded
          // earlier they fill the colgroup.
          if (info.isMeasureAt(spanIndex)) {
            writer.append("<td style='").append(cellBaseStyle).append(highlightedHeaderStyle).append("'");
            colWidths.add(joinWithAnd(memberLabel));
          }
          else if (info.isAggregateOnly()) {
            // Cells in the last header row also get a 2px bottom border between headers and data.
            if (root == this.columnAttributeCount - 1)
              writer.append("<td style='").append(cellBaseStyle).append(boldHeaderStyle).append(centeredHeaderStyle).append(borderBottomStyle).append("'");
            else
              writer.append("<td style='").append(cellBaseStyle).append(boldHeaderStyle).append(centeredHeaderStyle).append("'");
          }
          else if (info.hasAggType()) {
            if (root == this.columnAttributeCount - 1)
              writer.append("<td style='").append(cellBaseStyle).append(boldHeaderStyle).append(borderBottomStyle).append("'");
            else
              writer.append("<td style='").append(cellBaseStyle).append(boldHeaderStyle).append("'");
          }
          else if (root == this.columnAttributeCount - 1)
            writer.append("<td style='").append(cellBaseStyle).append(centeredHeaderStyle).append(borderBottomStyle).append("'");
          else {
            writer.append("<td style='").append(cellBaseStyle).append(centeredHeaderStyle).append("'");
          }

          writeMemberAttributes(writer, info, spanIndex, null);

          // In header rows getDimensionOrdinal gives the colspan and getLevelOrdinal the rowspan;
          // the row header loop below uses them the other way round.
          writer.append(" colspan='").append(Integer.toString(start)).append("' rowspan='").append(Integer.toString(end)).append("'");
          writer.append(" nowrap title='").append(memberLabel).append("'><div "+(wrappedDivStyle)+">").append(memberLabel).append("</div></td>");
        }
      }
      writer.append("</tr>");

      writer.append(MDXConstants.LINE_SEPARATOR);
    }

    // Widths appear in the order they were recorded: row attribute headers first, then measure
    // headers.
    writer.append("<colgroup>");
    for (Iterator iter = colWidths.iterator(); iter.hasNext(); ) {
      Integer colWidth = (Integer) iter.next();
      writer.append("<col width='").append(colWidth.toString()).append("px'>");
    }
    writer.append("</colgroup>");
    if (this.grid.getAxisCount() > 1) {
      for (root = 0; root < rowAxisWidth; ++root) {
        writer.append("<tr>");
        QueryResultInfo rowAxis = this.rowAxes[root];
        for (int c = 0; c < this.rowAttributeCount; ++c) {
          // For row headers getLevelOrdinal gives the colspan and getDimensionOrdinal the rowspan;
          // a -1 from either skips the cell.
          int start = rowAxis.getLevelOrdinal(c);
          int end = rowAxis.getDimensionOrdinal(c);
          if ((start == -1) || (end == -1))
            continue;

          writer.append("<td ");
          // Aggregated rows get the measure header shading; otherwise the last row header column
          // gets a 2px right border.
          if (rowAxis.hasAggType()){
            writer.append(" style='").append(measureHeaderStyle).append(leftBorderStyle).append("'");
          }
          else if (c == this.rowAttributeCount - 1) {
            writer.append(" style='").append(leftBorderStyle).append(lastColumnHeaderStyle).append("'");
          }
          else {
            writer.append(" style='").append(leftBorderStyle).append(columnHeaderBackgroundStyle).append("'");
          }

          writeMemberAttributes(writer, rowAxis, c, null);

          writer.append(" colspan='").append(Integer.toString(start)).
            append("' rowspan='").append(Integer.toString(end)).append("'>");

          String memberLabel = Encode.forHtml(getMemberLabel(rowAxis, c, this.grid.getRowHeaders()));

          writer.append("<div ").append(subtitleDivStyle).append(" title='").append(memberLabel).append("'>").
            append(memberLabel).append("</div></td>");
        }

        // Value cells follow the row headers, with writeMargin true only on the last data column.
        for (int c = 0; (c < columnAxisDepth) && (!reportDef.getRequestTimer().isCancelled()); ++c)
          writeCell(writer, root, c, this.columnAxes[c], this.rowAxes[root], c == columnAxisDepth - 1);

        writer.append("</tr>");
        writer.append(MDXConstants.LINE_SEPARATOR);
      }
    } else {
      writer.append("<tr>");
      for (root = 0; (root < columnAxisDepth) && (!reportDef.getRequestTimer().isCancelled()); ++root)
        writeCell(writer, 0, root, this.columnAxes[root], null, root == columnAxisDepth - 1);

      writer.append("</tr>");
      writer.append(MDXConstants.LINE_SEPARATOR);
    }
    writer.append("</table>").append(MDXConstants.LINE_SEPARATOR);
  }

  // column width in pixels from the label length, clamped to the min/max width
  private Integer joinWithAnd(String colLabel) {
    int len = colLabel.length();
    // The label is already encoded, so an entity such as &amp; counts as 5 characters. For
    // example, 10 characters give 60 px, raised to 80, and 50 characters give 300 px, capped at
    // 210.
    int colWidth = Math.max(Math.min(pixelsPerChar * len, maxColumnWidth), minColumnWidth);
    return colWidth;
  }
}
