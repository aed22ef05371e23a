/*
 * Renders an OLAP query result as nested HTML tables for a browser pivot view, along with a
 * simpler plain-table form and helpers for export widths and icons. The constructor fixes the
 * grid's extents up front: label rows and columns, data rows and columns, and the browser cell
 * limit. writeReport then uses them to pick a truncation mode. Output is built in order: row-label
 * headers, column-attribute and member headers with their property rows, row labels, and then the
 * data cells from writeDataCell. Span information and aggregate flags on each QueryResultInfo
 * decide which header cells are written and how wide they are. A closing Message records the
 * success or failure and the truncation applied.
 */
package com.calrodor.analyzer.report.crosstab;

import com.calrodor.analyzer.report.QueryResultInfo;
import com.calrodor.analyzer.report.ReportLevel;
import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.report.RequestCauseException;
import com.calrodor.analyzer.report.mdx.MDXConstants;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.FormatShortcutEnum;
import com.calrodor.analyzer.schema.report.Link;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.Message;
import com.calrodor.analyzer.schema.report.MessageType;
import com.calrodor.analyzer.schema.report.SortOrderEnum;
import com.calrodor.analyzer.schema.report.TruncateType;
import com.calrodor.analyzer.service.CVBaseAppContext;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.util.ReportUtil;
import com.calrodor.analyzer.xml.util.XMLUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import mondrian.xmla.XmlaHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.olap4j.Cell;
import org.olap4j.OlapException;
import org.olap4j.Position;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.Property;
import org.owasp.encoder.Encode;

/**
 * Main class that renders pivot tables
 */
public class PivotTableRenderer extends CellRenderer implements Serializable {

  private static final long serialVersionUID = 449895078155111168L;

  /**
   * Pixel width given to every data column, both in each col element and as the total table width
   * (COLUMN_WIDTH times the shown column count); it is also the default for computeColumnWidths.
   */
  public static final int COLUMN_WIDTH = 120;
  /**
   * Upper bound on rendered cells, compared against cellCount(). The constructor overwrites it
   * from the request or from configuration.
   */
  private int maxBrowserCells = 2000;  // maximum number of cells that will be written to the browser
  /**
   * Minimum number of data rows that truncation tries to keep visible before it starts cutting
   * columns as well.
   */
  public static final int DEFAULT_TRUNCATE_ROWS = 10;
  /**
   * Configured limit on exported rows; a value that fails to parse falls back to 10000. Nothing in
   * this class reads it.
   */
  public int maxExportRows = 10000;     // maximum number of rows that will be exported to Excel
  /**
   * Keys looked up in the inherited formatOverrides map to pick an arrow icon, a hyperlink or an
   * image for a data cell.
   */
  public static String ARROW_KEY = "arrow";
  public static String LINK_KEY = "link";
  public static String IMAGE_KEY = "image";

  /**
   * Float form of COLUMN_WIDTH, used to prefill the array returned by computeColumnWidths.
   */
  public static float DEFAULT_WIDTH = COLUMN_WIDTH;
  /**
   * Matches exactly two consecutive spaces, so a longer run is replaced pair by pair from the
   * left.
   */
  private Pattern doubleSpacePattern = Pattern.compile(" {2}");

  /**
   * columnAxes holds the grid's row positions and rowAxes its column positions. Each entry
   * describes one data column or data row of the rendered table respectively.
   */
  QueryResultInfo[] columnAxes, rowAxes; // x/y extent derived from request

  /**
   * rowLabelCount is the width of the row-label area and columnLabelCount the height of the
   * column-header area; the data area sits to the right of and below them.
   */
  int rowLabelCount;    // number of cells in the detail area including the measures header and IRFW
  int columnLabelCount; // number of cells in the header area

  int columnAttributeCount, rowAttributeCount; // header/detail extent derived from request

  int totalColumnCount; // total width of ODC
  int totalRowCount;    // total height of ODC

  /**
   * Set when any measure has a sort order. writeReport then shows the innermost row attribute as
   * unsorted.
   */
  boolean hasSortedMeasure = false; // flag if any measures have sorting

  /**
   * Extents are computed only when the request names a cube. Without one, the counts stay zero and
   * the axis arrays stay null.
   */
  public PivotTableRenderer(ReportGrid grid, AnalysisAreaManager aam) {
    super(grid, aam);
    // The order matters: computeTotalColumns and computeTotalRows read the label counts assigned
    // just before them.
    if (grid.getRequest().getCube() != null) {
      rowLabelCount = computeRowLabelCount();
      columnLabelCount = computeColumnLabelCount();
      columnAttributeCount = getHeaderCount();
      rowAttributeCount = getDetailCount();

      columnAxes = grid.getRows();
      rowAxes = grid.getColumns();
      totalColumnCount = computeTotalColumns();
      totalRowCount = computeTotalRows();
    }

    // initialize the max cells on the browser:
    try {
      // A limit carried on the request takes priority over the renderer.browser.max.pivot.cells
      // property. A property value that doesn't parse is logged and replaced by 2000.
      Integer allRows = grid.getRequest().getCellLimit();
      this.maxBrowserCells = allRows != null ? allRows : Integer.parseInt(CVBaseAppContext.getInstance().
          getProperty("renderer.browser.max.pivot.cells"));
    } catch (NumberFormatException ex) {
      log.error("Unable to set value for renderer.browser.max.pivot.cells", ex);
      this.maxBrowserCells = 2000;
    }

    // initialize the max rows to be exported to Excel:
    try {
      // The export row limit comes only from configuration; a parse failure leaves it at 10000.
      this.maxExportRows =
          Integer.parseInt(CVBaseAppContext.getInstance().getProperty("renderer.export.max.rows"));
    } catch (NumberFormatException ex) {
      log.error("Unable to set value for renderer.export.max.rows", ex);
      this.maxExportRows = 10000;
    }

    // search for sorting in measures
    for (Measure measure : reportDef.getMeasures()) {
      // Stops at the first measure whose sort order is anything other than NONE.
      if (measure.getSortOrderEnum() != SortOrderEnum.NONE) {
        hasSortedMeasure = true;
        break;
      }
    }
  }

  /**
   * Computes and returns the number of cells in the detail area including measures header, IRFW
   * and row attributes
   * @return the count of cells
   */
  int computeRowLabelCount() {
    // Starts from the number of detail attributes. With a row axis present, it adds one label
    // column per property of each row header. Example: two row attributes, one of which has a
    // single property, gives 3.
    int count = getDetailCount();
    // A one-axis result has no row headers, so no property columns are added.
    if (grid.getAxisCount() == 2) {
      for (ReportLevel rl : grid.getRowHeaders()) {
        count += getCellProperties(rl).size(); // include row props too
      }
    }
    return count;
  }

  /**
   * Computes and returns the number of cells in the header area. This includes any labels of row
   * attributes and properties (1 for each level). There is also an additional row if the measures
   * are on columns (unless no measures selected).
   * @return the count of cells
   */
  int computeColumnLabelCount() {
    // level labels
    int count = grid.getColumnHeaders()
        .size()-1;

    // Sanity check since we should have at least one column header
    assert (count >= 0);

    // Each non-measure column level takes two header rows. Example: three column headers (two
    // attributes plus measures) give (3-1)*2 = 4, then one more for the measures row gives 5, then
    // 2 for each column property.
    count = count*2;        // times 2 for DIL

    // If we have rows/row headers, our column header contains the measures.
    if (grid.getAxisCount() == 2 || !grid.isEmpty())
      count++;

    // Add column properties of the column headers
    for (ReportLevel rl : grid.getColumnHeaders())
      count += getCellProperties(rl).size()*2;

    // The total covers the attribute label rows, an optional measures row, and two rows for every
    // column-header property.
    return count;
  }

  /**
   * Computes and returns the number of columns is the data area - 0 if no attributes on the
   * column axis, otherwise the number of column positions
   * @return the count of cells
   */
  int dataColumnCount() {
    // Stays 0 when there are no header attributes, even if the grid has row positions.
    int count = 0;
    if (getHeaderCount() != 0) {
      count = grid.getRows().length;
    }
    return count;
  }

  /**
   * Computes and returns the number of rows is the data area - 1 if there is no row axis,
   * otherwise the number of row positions
   * @return the count of cells
   */
  int dataRowCount() {
    // A grid with only one axis still shows one row of data.
    int count;
    if (grid.getAxisCount() == 2) {
      count = grid.getColumns().length;
    } else {
      count = 1;
    }
    return count;
  }

  /**
   * Computes and returns the total number of columns
   * @return the total number of columns
   */
  int computeTotalColumns() {
    // Total table width: label columns plus data columns.
    return rowLabelCount + dataColumnCount();
  }

  /**
   * Computes and returns the total number of rows
   * @return the total number of rows
   */
  int computeTotalRows() {
    // Total table height: header rows plus data rows.
    return columnLabelCount + dataRowCount();
  }

  /**
   * Writes the cell set as a plain HTML table.
   */
  public void writeTable(Writer writer) throws IOException {
    // Produces a bare table with no truncation, sorting or drill markup. Every header shows the
    // member's unique name, HTML-encoded, and each data cell shows its formatted value.
    writer.append("<div id='pivotTable'><table ");
      writeGridAttributes(writer);
      writer.append(">");
      writer.append(System.getProperty("line.separator"));

      // precompute header positions
      List<Position> columnPositions = grid.getColumnPositions();
      // Row positions exist only on a two-axis grid. The row loop below is guarded by the same
      // axis test, so the null value is never read.
      List<Position> rowPositions = null;

      if (grid.getAxisCount() == 2)
          rowPositions = grid.getRowPositions();

      int numColumnLevels = grid.getColumnMemberCount();
      int numRowLevels = 0;

      if (grid.getAxisCount() == 2)
        numRowLevels = grid.getRowMemberCount();

      // Writes one header row per column level. Adjacent positions that hold the same member
      // object at that level are merged into a single cell with a wider colspan.
      for (int columnLevel = 0; columnLevel < numColumnLevels; columnLevel++) {
          writer.append("<tr class='columnHeaders'>");

          // Add the slicer area
          if (columnLevel == 0 && grid.getAxisCount() > 1) {
              // The top-left blank cell spans every column-header row and every row-header column.
              writer.append("<td nowrap class='slicer' rowspan='")
                  .append(String.valueOf(numColumnLevels))
                  .append("' colspan='")
                  .append(String.valueOf(numRowLevels))
                  .append("'>");
              writer.append("&nbsp;</td>");
          }

          // draw the actual header
          for (int i = 0; i < columnPositions.size(); ++i) {
              // The inner while advances i past each following position that repeats this member.
              // Example: members A, A, B at this level produce a cell for A with colspan 2, then
              // one for B with colspan 1.
              Position position = columnPositions.get(i);
              Member currentMember = position.getMembers().get(columnLevel);
              int colSpan = 1;
              while (i + 1 < columnPositions.size()) {
                  // The comparison is by object reference, so equal members held in separate
                  // objects are not merged.
                  if (columnPositions.get(i + 1).getMembers().get(columnLevel) != currentMember) {
                      break;
                  }
                  i++;
                  colSpan++;
              }

              writer.append("<td class='columnheading' colspan='")
                  .append(String.valueOf(colSpan))
                  .append("'><div>")
                  .append(Encode.forHtml(currentMember.getUniqueName()))
                  .append("</div></td>");
          }
          writer.append("</tr>");
          writer.append(MDXConstants.LINE_SEPARATOR);
      }

      // now draw the row headers, if any
      if (grid.getAxisCount() > 1) {
          for (int rowL = 0; rowL < rowPositions.size(); ++rowL) {
              writer.append("<tr class='rowHeaders'>");

              // draw the row headers for this member
              for (Member currentMember : rowPositions.get(rowL).getMembers()) {
                  // Each member of the row position gets its own header cell with no spanning.
                  writer.append("<td nowrap class='subTotal'>")
                      .append(Encode.forHtml(currentMember.getUniqueName()))
                      .append("</td>");
              }


              // Cells are fetched by column index and row index, so every row has one cell per
              // column position.
              for (int column = 0; column < columnPositions.size(); column++) {
                  writeCell(writer, grid.getAxisCell(column, rowL));
              }
              writer.append("</tr>");
              writer.append(MDXConstants.LINE_SEPARATOR);
          }
      } else {
          // Without a row axis, all cells go into a single row, fetched by column index alone.
          writer.append("<tr>");
          for (int column = 0; column < columnPositions.size(); column++) {
              writeCell(writer, grid.getCell(column));
          }
          writer.append("</tr>");
          writer.append(MDXConstants.LINE_SEPARATOR);
      }

      writer.append("</table></div>");
      writer.append(MDXConstants.LINE_SEPARATOR);

      logReportDebug();
  }

    /**
     * Writes one data cell, with its formatted value HTML-encoded.
     */
    private void writeCell(Writer writer, Cell cell) throws IOException {
        writer.append("<td class='cells'><div>");
        writer.append(Encode.forHtml(cell.getFormattedValue()));
        writer.append("</div></td>");
    }

  /**
   * Builds an HtmlCell from the formatted value, adds the drill, format and shortcut decorations,
   * and writes it with its column and row indices as attributes. The client drill call receives
   * the indices as x, y.
   */
  private void writeDataCell(Writer writer, int y, int x, QueryResultInfo xs, QueryResultInfo ys) throws IOException {
    final HtmlCell cell = new HtmlCell(xs, ys, getFormattedValue(xs, ys));
    Cell olapCell = getCell(xs, ys);
    // Drill-through is considered only when there is a backing cell, the report shows drill links,
    // and drill links are enabled for this cube. The XMLA extension must then accept the cell.
    if (olapCell != null && reportDef.isShowDrillLinks()
        && !areaManager.isDrillLinkDisabled(grid.getContext(), reportDef.getCube())) {
      boolean canDrill = false;
      XmlaHandler.XmlaExtra extra = grid.getContext().getXmlaExtra();
      if (extra != null) {
        canDrill = extra.canDrillThrough(olapCell);
      }

      // Even a drillable cell loses the link if its measure is not a plain VALUE measure, or if
      // the help generator reports that measure as calculated.
      if (canDrill) {
        Measure measure = getMeasureForCell(xs);
        // getMeasureForCell is called only after drill-through is allowed, so cells that cannot
        // drill skip this lookup.
        if (measure.getMeasureTypeEnum() != MeasureTypeEnum.VALUE) {
          canDrill = false;
        } else if (helpGenerator.getMeasureHelp(reportDef.getCube(), measure.getFormula()).isCalculated()) {
          canDrill = false;
        }
      }
      if (canDrill) {
        cell.setAnchor("<a href='javascript:drill(" + x + "," + y + ")'>");
      }
    }

    // Subtotal cells get none of the override or shortcut formatting.
    if (!cell.isSubTotal()) {
      FormatShortcutEnum formatShortcutEnum = reportDef.getFormatShortcut(getMeasureForCell(xs));
      if (formatShortcutEnum == FormatShortcutEnum.NONE) {
        // Override style, colour, arrow and image apply only when the measure has no format
        // shortcut. A shortcut then replaces them through the branches below.
        if (formatOverrides.containsKey(styleKey)) {
          cell.addCssClass("cell-style-" + Encode.forHtmlAttribute(formatOverrides.get(styleKey).toLowerCase()));
        }
        if (formatOverrides.containsKey(colorKey)) {
          cell.setStyle("background-color: " + Encode.forHtmlAttribute(formatOverrides.get(colorKey)) + ";");
        }
        if (formatOverrides.containsKey(ARROW_KEY)) {
          cell.setLink("arrow-" + formatOverrides.get(ARROW_KEY).toLowerCase() + ".gif");
        }
        // An arrow override takes precedence over an image override, because the image is used
        // only when no link has been set yet.
        if (!cell.hasLink()
            && formatOverrides.containsKey(IMAGE_KEY)) {
          cell.setLink(formatOverrides.get(IMAGE_KEY));
        }
      }
      // The hyperlink override applies whatever the shortcut is, and it replaces any drill anchor
      // set above.
      if (formatOverrides.containsKey(LINK_KEY)) {
        cell.setAnchor("<a target='_blank' href='" + Encode.forHtmlAttribute(formatOverrides.get(LINK_KEY)) + "'>");
      }

      // At most one shortcut effect applies: a background colour for a colour scale, an icon for a
      // trend arrow, or a data-bar style string stored as the title.
      if (ReportUtil.isColorScale(formatShortcutEnum)) {
        String s = getColorFormatter().getColorHex(xs.getMeasure(), olapCell,
            formatShortcutEnum);
        cell.setStyle("background-color: " + s + ";");
      } else if (ReportUtil.isTrendArrow(formatShortcutEnum)) {
        String s = CellStyleFormatter.getTrendArrow(olapCell, formatShortcutEnum);
        cell.setLink(s);
      } else if (ReportUtil.isDataBar(formatShortcutEnum)) {
        String style = getColorFormatter().getDataBarStyle(xs.getMeasure(),
            olapCell, formatShortcutEnum);
        cell.setTitle(style);
      }
    }

    // The indices are written as colindex and rowindex attributes on the cell.
    writer.append("<td type='cell' ").append("colindex='").append(String.valueOf(x)).append("' ")
        .append("rowindex='").append(String.valueOf(y)).append("'");
    cell.writeStyle(writer);
    cell.writeClasses(writer).append(">");

    // For data bars the title is not a tooltip. It is attribute text written directly into the
    // inner div that draws the bar.
    if (cell.hasTitle()) {
      writer.append("<div class='databar-wrapper'><div ").append(cell.getTitle()).append(">&nbsp;</div>");
    }

    writer.append("<div align='right'>");
    // A cell with an icon is laid out as a small inner table, with the value in one cell and the
    // image in the next.
    if (cell.hasLink()) {
      writer.append("<table style='border-style: none;'><tr><td style='border-style: none; padding-right: 3px;'>");
    }
    if (cell.hasAnchor()) {
      writer.append(cell.getAnchor());
    }
    writer.append(cell.getText());
    if (cell.hasAnchor()) {
      writer.append("</a>");
    }
    if (cell.hasLink()) {
      writer.append("</td><td style='border-style: none;'>");
      writer.append("<img border='0' src='images/report/").append(Encode.forHtmlAttribute(cell.getLink())).append("'>");
      writer.append("</td></tr></tbody></table>");
    }
    writer.append("</div>");

    if (cell.hasTitle()) {
      writer.append("</div>");
    }

    writer.append("</td>");
  }


  /**
   * Checked OLAP failures are rethrown unchecked. The debug log runs only after a successful
   * write.
   */
  public void render(Writer writer) throws IOException {
    try {
      writeReport(writer);
    } catch (OlapException e) {
      throw new RuntimeException(e);
    }
    logReportDebug();
  }

  /**
   * Return true if the ODC will exceed the maximum number of cells allowed to be written to the
   * browser. The property 'renderer.browser.max.pivot.cells' controls this unless the request
   * supplies its own limit.
   * @return true if the ODC is too large to be rendered
   */
  public boolean isTooLarge() {
    // Compares the full table area, labels included, with the browser cell limit.
    if (cellCount() > maxBrowserCells) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * This returns the total number of data cells that must be rendered including measure headings
   * @return the total number of data cells that must be rendered
   */
  protected int cellCount() {
    // Example: 2 label columns and 48 data columns, with 3 header rows and 100 data rows, give
    // 50*103 = 5150 cells. That exceeds a limit of 2000.
    return (rowLabelCount + dataColumnCount())*(columnLabelCount + dataRowCount());
  }

  /**
   * Writes the browser pivot in one pass. An empty result yields only a no-data message. Otherwise
   * the table is truncated to the cell limit, the header and label sections are written, then the
   * data cells, and finally a success message carrying the truncation type.
   */
  private void writeReport(Writer out) throws IOException, OlapException {
    // Returns before any table markup is written.
    if (grid.isEmptyResult()) {
      XMLUtil.printSuccessMsg(out, "reportNoDataMsg");
      return;
    }

    // Opens an HTML comment that is closed just before the pivot div. Nothing is written inside
    // it.
    out.append("<!-- ");

    final Message message = new Message();

    // Full extents before truncation; the truncation below may shrink totalRows and totalColumns.
    int newTotalColumnCount = dataColumnCount();
    int newTotalRowCount = dataRowCount();

    int totalColumns = newTotalColumnCount + rowLabelCount;
    int totalRows = newTotalRowCount + columnLabelCount;

    // check if the size of the table is too large to render in the browser
    TruncateType truncateType = TruncateType.NONE;

    // With rows alone cut, 2000 cells over 50 columns allow 40 rows. That is 37 data rows beyond 3
    // header rows, at least 10, so the mode is ROW. With 500 columns only 4 rows fit, so columns
    // must be cut too.
    if (isTooLarge()) {
      // check that a few data rows will be shown when truncating the rows only.  If not
      // then let's reserve 10 data rows and adjust the column count.
      if (maxBrowserCells / totalColumns - columnLabelCount >= DEFAULT_TRUNCATE_ROWS) {
        // Cuts rows only, keeping every column.
        totalRows = maxBrowserCells / totalColumns;
        // With a single header row, one extra row is allowed.
        if (columnLabelCount == 1) {
          ++totalRows;
        }
        truncateType = TruncateType.ROW;
      } else {
        // If the table already has no more than 10 data rows, all rows are kept and only columns
        // are cut (COL).
        if (totalRows <= (DEFAULT_TRUNCATE_ROWS + columnLabelCount)) {
          truncateType = TruncateType.COL;
        } else {
          // Otherwise exactly 10 data rows are kept and both axes are cut. Example: 2000/13 leaves
          // 153 columns, 151 of them data.
          totalRows = DEFAULT_TRUNCATE_ROWS + columnLabelCount;
          truncateType = TruncateType.BOTH;
        }
        // In COL and BOTH modes, the column count is whatever fits in the cell limit for the
        // chosen row count.
        totalColumns = maxBrowserCells / totalRows;
      }
    }

    // Counts of data columns and data rows actually written. Every loop below is bounded by these
    // values, not by the full axis lengths.
    int numberOfColumns = totalColumns - rowLabelCount;
    int numberOfRows = totalRows - columnLabelCount;

    // set the actual number of rows and columns shown to the charting area, which are stored
    // in the message. These should do not include aggregates.
    int realRows = 0;
    // realRows counts shown column positions that are not aggregates and is written as
    // columnCount. realColumns counts shown non-aggregate row positions and is written as
    // rowCount.
    int realColumns = 1;

    // A simple grid writes no data columns, so its count stays 0.
    if (!isSimpleGrid()) {
      for (int columnCount = 0; columnCount < numberOfColumns; columnCount++) {
        if (!columnAxes[columnCount].hasAggType()) {
          realRows++;
        }
      }
    }

    // Without row labels, a single data row is assumed.
    if (rowLabelCount > 0) {
      realColumns = 0;
      for (int rowCount = 0; rowCount < numberOfRows; rowCount++) {
        if (!rowAxes[rowCount].hasAggType()) {
          realColumns++;
        }
      }
    }

    // This div carries the filter context and the shown position counts for the client.
    out.append(" --><div style='width:10px;height:10px;'").append(" class='pivotTable'");
    writeFilterContext(grid, out);
    out.append(" columnCount='").append(Integer.toString(realRows)).append("'");
    out.append(" rowCount='").append(Integer.toString(realColumns)).append("'");
    out.append("><div class='pivotTableScrollbars'><div>&nbsp;</div></div>");
    // The outer table has two rows. The first holds the row-label headers and the column headers;
    // the second holds the row labels and the data.
    out.append(MDXConstants.LINE_SEPARATOR).append("<div class='pivotTableContent'><table cellspacing=0>");

    // Row level label headers
    // Open-Table
    out.append("<tr><td class='pivotTableRowLabelHeaderSection'><table><tr><td class='pivotTableRowLabelHeaderContainer'>");
    out.append("<table class='ZONE_rowAttributes rowLabelHeaders'>");
    // One col per row attribute plus one per property. The property counts come from the report
    // definition's row attribute, not from getCellProperties.
    if (rowLabelCount > 0) {
      out.append("<colgroup>");

      // One column per row attribute plus one per attribute property
      for (int colIndex = 0; colIndex < rowAttributeCount; colIndex++) {
        out.append("<col>");
        int propertySize =
            reportDef.findRowAttribute(grid.getRowHeaders().get(colIndex).getName()).getProperty().size();
        for (int subIndex = 0; subIndex < propertySize; subIndex++) {
          out.append("<col>");
        }

      }
      out.append("</colgroup>");
    }

    // Open-Row
    out.append("<tr valign='top'>");
    // Resize and sort handle ids increase across the whole table, so every handle id is unique.
    // resizeIndex counts only the row-label columns.
    int resizeHandleCount = 0;
    int resizeIndexCount = 0;
    int sortHandleCount = 0;

    if (rowLabelCount > 0) {
      for (int colIndex = 0; colIndex < rowAttributeCount; colIndex++) {
        ReportLevel rl = grid.getRowHeaders().get(colIndex);
        String displayTitle = getAttributeLabel(rl.getName(), false);
        String jsSafeTitle = Encode.forHtml(displayTitle);

        // Open-Cell
        out.append("<td title='");
        out.append(jsSafeTitle).append("' ");

        SortOrderEnum sortOrderEnum =
            attributesByFormula.get(rl.getName()).getSortOrderEnum();

        // When a measure is sorted, the innermost row attribute is shown as unsorted. Outer
        // attributes keep their own sort order.
        if (hasSortedMeasure && colIndex == rowAttributeCount - 1) {
          sortOrderEnum = SortOrderEnum.NONE;
        }

        // Adds the type, formula and sort class attributes to this header cell.
        writeAttributeHeaderAttributes(out, rl, null, sortOrderEnum);
        out.append("><div class='resize' resizeIndex='")
            .append(String.valueOf(resizeIndexCount++))
            .append("' id='resizeHandle_")
            .append(String.valueOf(resizeHandleCount++))
            .append("'>");
        out.append("<div class='sort' id='sortHandle_").append(String.valueOf(sortHandleCount++)).append("'>");

        out.append(jsSafeTitle);
        out.append("</div>");
        out.append("</div></td>");
        // Close-Cell

        // Add row properties
        for (Property p : getCellProperties(rl)) {
          // Each row property gets its own header cell with a resize handle but no sort handle.
          String caption = Encode.forHtml(p.getCaption());
          // Open-Cell
          out.append("<td class='rowPropHeader' title='");
          out.append(caption);
          out.append("' type='prop' formula='").append(Encode.forHtmlAttribute(rl.getName()));
          out.append("' name='").append(p.getName());
          out.append("'>")
              .append("<div class='resize' resizeIndex='")
              .append(String.valueOf(resizeIndexCount++))
              .append("' id='resizeHandle_")
              .append(String.valueOf(resizeHandleCount++))
              .append("'>");
          out.append(caption);
          out.append("</div></td>");
          // Close-Cell
        }
      }
    }

    // Close-Row
    out.append("</tr>");
    // Closed row labels table
    out.append("</table></td></tr>");
    // Closed table
    out.append("</table></td>");

    // Column attributes
    // Open-Column
    out.append("<td class='pivotTableColumnHeaderSection'><div class='columnHeaders pivotTableColumnHeaderContainer'>");
    // Open-Table
    out.append("<table ").append("class='ZONE_columnAttributes'").append(" width='")
        .append(Integer.toString(COLUMN_WIDTH*numberOfColumns)).append("px'>");
    // Data column widths are fixed, so the header columns line up with the data table below.
    out.append("<colgroup>");

    if (!isSimpleGrid()) {
      for (int colIndex = 0; colIndex < numberOfColumns; colIndex++) {
        out.append("<col width='").append(String.valueOf(COLUMN_WIDTH)).append("px'>");
      }
    }

    out.append("</colgroup>");

    // A simple grid shows no column attribute label rows.
    if (!isSimpleGrid()) {
      for (int columnLabelNum = 0; columnLabelNum < columnAttributeCount; columnLabelNum++) {
        ReportLevel rl = grid.getColumnHeaders().get(columnLabelNum);
        // The measures header level has no label row here; measure names appear as member headers
        // further down.
        if (rl.getHierarchy().isMeasures()) {
          continue;
        }

        // Open-Row
        out.append("<tr valign='top'>");
        // Open-Cell
        out.append("<td colindex='0' rowspan='1' colspan='");
        out.append(Integer.toString(numberOfColumns));
        out.append("'");

        writeAttributeHeaderAttributes(out, rl, "columnheading", attributesByFormula.get(rl.getName()).getSortOrderEnum());
        String displayTitle = getAttributeLabel(rl.getName(), false);
        String jsSafeTitle = Encode.forHtml(displayTitle);
        out.append("><div title='")
            .append(jsSafeTitle)
            .append("' class='resize' resizeIndex='")
            .append(String.valueOf(columnLabelNum))
            .append("' id='resizeHandle_")
            .append(String.valueOf(resizeHandleCount++))
            .append("'>");

        out.append("<div class='sort' id='sortHandle_").append(String.valueOf(sortHandleCount++)).append("'>");

        out.append(jsSafeTitle);
        out.append("</div>");
        out.append("</div></td>");
        // Close-Cell
        out.append("</tr>");
        // Close-Row
        for (Property p : getCellProperties(rl)) {
          // Open-Row
          String label = Encode.forHtml(p.getCaption());
          out.append("<tr valign='top'>");
          // Open-Cell
          out.append("<td class='columnPropHeading' colindex='0' rowspan='1' colspan='");
          out.append(Integer.toString(numberOfColumns));
          out.append("' formula='").append(Encode.forHtmlAttribute(rl.getName()));
          out.append("' name='").append(p.getName());
          out.append("' type='prop'")

              .append("><div title='")
              .append(label)
              .append("' class='resize' resizeIndex='")
              .append(String.valueOf(columnLabelNum))
              .append("' id='resizeHandle_")
              .append(String.valueOf(resizeHandleCount++));
          out.append("'>").append(label);
          out.append("</div></td>");
          // Close-Cell
          out.append("</tr>");
          // Close-Row
        }
      }
    }

    //==========================
    // draw the column labels, if any
    //    Note measure header labels are drawn as IRFW
    //==========================

    for (int levelIndex = 0; levelIndex < columnAttributeCount; levelIndex++) {

      // In a simple grid each column level gets an empty row.
      if (isSimpleGrid()) {
        out.append("<tr valign='top'>");
      } else {
        // Now, walk our spanning calculation..
        int column = 0;
        // Walks the shown columns at this level. Columns whose span ordinals are -1 are covered by
        // an earlier cell's span and write nothing.
        while (column < numberOfColumns) {
          QueryResultInfo xs = columnAxes[column];
          if (xs != null) {

            // Grab span member ordinal
            int memberOrdinal = resolveSpanIndex(xs, levelIndex);
            // resolveSpanIndex maps the level onto a member slot, skipping aggregate gaps. The
            // dimension ordinal becomes the colspan and the level ordinal the rowspan.
            int dimOrd = xs.getDimensionOrdinal(memberOrdinal);
            int levelOrd = xs.getLevelOrdinal(memberOrdinal);

            // A colspan that would run past the last shown column is cut at the truncation edge.
            if (dimOrd != -1 && levelOrd != -1) {

              // Correct member count to fit in window...
              if (column + dimOrd > numberOfColumns)
                dimOrd = numberOfColumns - column;

              String renderClasses;

              // Grab column header info..
              if (xs.isMeasureAt(memberOrdinal)) {
                // The header row is opened only when writing column 0. The measures level row also
                // gets the ZONE_measures class.
                if (column == 0) {
                  out.append("<tr valign='top' class='ZONE_measures'>");
                }

                out.append("<td");
                renderClasses = "metric";

              } else {

                // Figure out correct width of position.
                if (xs.hasAggType()) {
                  // An aggregate header spans down through every non-measure level from here,
                  // along with their properties.
                  levelOrd = columnHeaderWidth(memberOrdinal);
                }

                if (column == 0) {
                  out.append("<tr valign='top'>");
                }

                out.append("<td");
                // A position that is only an aggregate is styled as both subtotal and member;
                // other aggregates are styled as subtotal only.
                if (xs.isAggregateOnly()) {
                  renderClasses = "memberSubTotal member";
                } else if (xs.hasAggType()) {
                  renderClasses = "memberSubTotal";
                } else {
                  renderClasses = "member";
                }

              }

              // Style for value headers
              if (levelIndex == columnAttributeCount - 1) {
                // On the innermost level each header gets an indexed class, so it can be matched
                // to its data column.
                renderClasses += " columnHeading" + column;
              }

              // Build preliminary style..
              writeMemberAttributes(out, xs, memberOrdinal, renderClasses);

              // Render final style..
              out.append(" colspan='").append(Integer.toString(dimOrd))
                  .append("' rowspan='").append(Integer.toString(levelOrd))
                  .append("' ");

              // The enabled title adds a drill-down hint, and the disabled title is the plain
              // label. The client switches between them.
              String displayTitle = getMemberLabel(xs, memberOrdinal, grid.getColumnHeaders());
              String enabledTitle = appendDrilldownCaption(displayTitle, xs, memberOrdinal,
                  grid.getColumnHeaders());

              out.append("title='").append(Encode.forHtml(enabledTitle))
                  .append("' enabledeventtitle='")
                  .append(Encode.forHtml(enabledTitle)).append("'")
                  .append(" disabledeventtitle='")
                  .append(Encode.forHtml(displayTitle))
                  .append("'><div class='resize' resizeIndex='")
                  .append(String.valueOf(column))
                  .append("' id='resizeHandle_")
                  .append(String.valueOf(resizeHandleCount++))
                  .append("'>")
                  .append("<div class='sort' id='sortHandle_")
                  .append(String.valueOf(sortHandleCount++))
                  .append("'>");
              // The label is wrapped in a report link when the attribute defines one; otherwise it
              // is written as plain text.
              out.append(buildDrillLink(xs, Encode.forHtml(displayTitle),
                  grid.getColumnHeaders().get(memberOrdinal).getName()))
                  .append("</div>").append("</div></td>");
            }
          }
          ++column;
        }
      }

      out.append("</tr>");
      out.append(MDXConstants.LINE_SEPARATOR);

      // Each property of this column level adds one row, with a value cell under every
      // non-aggregate column that starts a span.
      List<Property> properties = getCellProperties(grid.getColumnHeaders().get(levelIndex));
      for (Property p : properties) {
        out.append("<tr valign='top'>");

        // write column props
        for (int col = 0; col < numberOfColumns; col++) {
          QueryResultInfo xs = columnAxes[col];
          // Aggregate columns get no property cell.
          if (!xs.hasAggType()) {

            // calculate colspan and rowspan
            int colSpan = xs.getDimensionOrdinal(levelIndex);
            int rowSpan = xs.getLevelOrdinal(levelIndex);

            // The span check and the clamp to the shown width match the member header loop above.
            if (colSpan != -1 && rowSpan != -1) {

              // fix colspan for columns that can appear beyond truncation
              if (col + colSpan > numberOfColumns) {
                colSpan = numberOfColumns - col;
              }

              out.append("<td class='member'");
              out.append(" colspan='").append(Integer.toString(colSpan))
                  .append("' rowspan='").append(Integer.toString(rowSpan)).append("'");
              String formattedVal = Encode.forHtml(ReportUtil.getFormattedProperty(
                  xs.getMembers()[levelIndex], p, this.nullValueText));
              out.append("title='").append(formattedVal).append("'>");
              out.append("<div>").append(formattedVal).append("</div></td>");
            }
          }
        }
        out.append("</tr>");
        out.append(MDXConstants.LINE_SEPARATOR);
      }
    }

    // Close-Table
    out.append("</table></div></td>");
    // Close-Column
    // Close-Row
    out.append("</tr>");

    // The second outer row starts here, with the row-label section on its left.
    out.append("<tr><td class='pivotTableRowLabelSection'><div class='rowHeaders pivotTableRowLabelContainer'><table>");

    //==========================
    // draw the row labels (headers), if any
    //==========================
    if (rowLabelCount > 0) {
      out.append("<colgroup>");
      for (int colIndex = 0; colIndex < rowAttributeCount; colIndex++) {
        out.append("<col>");
        int numCols = reportDef.findRowAttribute(
            grid.getRowHeaders().get(colIndex).getName()).getProperty().size();
        for (int subIndex = 0; subIndex < numCols; subIndex++) {
          out.append("<col>");
        }
      }
      out.append("</colgroup>");

      // One table row per shown data row, with one label cell per row level plus a cell for each
      // of its properties.
      for (int rowLabelIdx = 0; rowLabelIdx < numberOfRows; rowLabelIdx++) {
        QueryResultInfo ys = rowAxes[rowLabelIdx];

        out.append("<tr>");
        for (int levelIndex = 0; levelIndex < rowAttributeCount; levelIndex++) {
          // Here the level ordinal is written as colspan and the dimension ordinal as rowspan. Row
          // spans run down the page, and a -1 in either marks a cell already covered by a span.
          int rowSpan = ys.getLevelOrdinal(levelIndex);
          int colSpan = ys.getDimensionOrdinal(levelIndex);
          if (rowSpan == -1 || colSpan == -1) {
            continue;
          }

          // Aggregate rows span across every remaining non-measure label column from this level.
          // The downward span is also clamped so it ends at the last shown row.
          if (ys.hasAggType()) {
            rowSpan = rowHeaderWidth(levelIndex);
          }

          // Correct colspan since columns can dissappear beyond first x items...
          if (rowLabelIdx + colSpan > numberOfRows)
            colSpan = numberOfRows - rowLabelIdx;

          //row type
          String classes = null;

          // The class shows subtotal, innermost level or outer level, for styling.
          if (ys.hasAggType()) {
            classes = "subTotal";
          } else if (levelIndex == rowAttributeCount - 1) {
            classes = "inner";
          } else {
            classes = "outer";
          }

          out.append("<td ");
          writeMemberAttributes(out, ys, levelIndex, classes);
          // The same two spans are reused below for each of this member's property cells.
          out.append(" colspan='").append(Integer.toString(rowSpan))
              .append("' rowspan='").append(Integer.toString(colSpan)).append("'>");

          // The label is HTML-encoded before double spaces are replaced, so the inserted &nbsp;
          // stays an entity. For example "a  b" becomes "a &nbsp;b".
          String displayTitle = getMemberLabel(ys, levelIndex, grid.getRowHeaders());
          String enabledTitle = Encode.forHtml(appendDrilldownCaption(displayTitle, ys,
              levelIndex,
              grid.getRowHeaders()));

          // Keep double spaces visible in the HTML label
          String link = buildDrillLink(ys,
              doubleSpacePattern.matcher(Encode.forHtml(displayTitle)).replaceAll(" &nbsp;"),
              grid.getRowHeaders().get(levelIndex).getName());
          out.append("<div title='").append(enabledTitle).append("' enabledEventTitle='")
              .append(enabledTitle)
              .append("' disabledEventTitle='")
              .append(Encode.forHtml(displayTitle))
              .append("'>").append(link).append("</div></td>");

          // Property values are written only for real members on non-aggregate rows.
          ReportLevel rl = grid.getRowHeaders().get(levelIndex);
          if (!ys.hasAggType() && ys.getMembers()[levelIndex] != null) {
            Member m = ys.getMembers()[levelIndex];
            for (Property p : getCellProperties(rl)) {
              String value = Encode.forHtml(ReportUtil.getFormattedProperty(m, p, this.nullValueText));
              out.append("<td class='outer'");
              out.append(" colspan='").append(Integer.toString(rowSpan))
                  .append("' rowspan='").append(Integer.toString(colSpan)).append("'>")
                  .append("<div title='");
              out.append(value);
              out.append("'>");
              out.append(value);
              out.append("</div></td>");
            }
          }
        }
        out.append("</tr>").append(MDXConstants.LINE_SEPARATOR);
      }
    }

    out.append("</table></div></td>");

    //==========================
    // draw the ODC data
    //==========================
    // Open-Column
    out.append("<td class='pivotTableDataSection'><div class='cells pivotTableDataContainer'><table width='").append(Integer.toString(COLUMN_WIDTH*numberOfColumns)).append("px'>");
    out.append("<colgroup>");

    if (!isSimpleGrid()) {
      for (int colIndex = 0; colIndex < numberOfColumns; colIndex++) {
        out.append("<col width='").append(String.valueOf(COLUMN_WIDTH)).append("px'>");
      }
    }
    out.append("</colgroup>");

    // Data cells are written row by row, column by column, within the truncated extents.
    try {
      if (rowLabelCount > 0) {
        for (int row = 0; row < numberOfRows; row++) {
          // A simple grid writes empty rows so the row count still matches the labels.
          if (isSimpleGrid()) {
            out.append("<tr></tr>");
          } else {
            // Open-Row
            out.append("<tr>");
            for (int column = 0; column < numberOfColumns; column++) {
              writeDataCell(out, row, column, columnAxes[column], rowAxes[row]);
            }
            // Close-Row
            out.append("</tr>");
          }
        }
      } else {
        // Open-Row
        out.append("<tr>");
        for (int column = 0; column < numberOfColumns; column++) {
          // With no row labels there is one data row, and cells are looked up with no row
          // position.
          writeDataCell(out, 0, column, columnAxes[column], null);
        }
        // Close-Row
        out.append("</tr>");
      }
    } catch (RequestCauseException rce) {
      // An exception message is written into the output before the exception is rethrown. No
      // closing markup is written in that case.
      message.setType(MessageType.EXCEPTION);
      message.setId("reportEvaluationException");
      XMLUtil.printReportMessage(out, message);
      throw rce;
    }
    // Close-Table
    out.append("</table></div></td>");
    // Close-Column
    // Close-Row
    out.append("</tr>");
    // Close-Table
    out.append("</table></div></div>");
    out.append(MDXConstants.LINE_SEPARATOR);

    // The success message reports the grid's full column count and effective row count, along with
    // the truncation applied.
    message.setType(MessageType.SUCCESS);
    message.setId("successGenerateReport");
    message.setCols(grid.getColumnCount());
    message.setRows(grid.getEffectiveRowCount());
    message.setTruncate(truncateType);
    XMLUtil.printReportMessage(out, message);
  }

  /**
   * Maps a header level to the member slot whose span should be drawn there. Non-aggregate
   * positions map the level to itself. For aggregates a table of slots is built once, skipping
   * aggregate width, and cached on the position so later levels reuse it.
   */
  public int resolveSpanIndex(QueryResultInfo xs, int level) {
    // Short-circuit out for no agg member
    if (!xs.hasAggType()) {
      return level;
    }

    // Grab members
    int count = xs.getMembers().length;

    // Grab position ordinals..
    int[] positionOrdinals = xs.getPositionOrdinals();
    // Slots that no column writes keep the array's default value of 0.
    if (positionOrdinals == null) {
      positionOrdinals = new int[count];

      // Generate position ordinal that skipp agg..
      for (int col = 0; col < count; col++) {
        // Where a member's level ordinal exceeds the slots left (count minus col, less one for a
        // non-measure header when a measure is set), the member is moved to an earlier slot.
        // Example: count 3, col 2 under a measures header, ordinal 2: 1 slot left, so slot 1 gets
        // 2.
        int dim = xs.getLevelOrdinal(col);

        // Remove agg columns from width..
        int maxDeliminator = (count - col);
        if (xs.getMeasure() != null && !grid.getColumnHeaders().get(col).getHierarchy().isMeasures())
          --maxDeliminator;  // Only subtract for the measure header when its hierarchy is shown
        if (dim > maxDeliminator)
          positionOrdinals[col - (dim - maxDeliminator)] = col;
        else
          positionOrdinals[col] = col;

      }
      // Stored on the position, so the mapping is built only once per position.
      xs.setPositionOrdinals(positionOrdinals);
    }

    return positionOrdinals[level];
  }

  /**
   * Counts label columns from index up to the first measures level. Each level counts once plus
   * its number of properties. Example: levels A (1 property), B (none), then Measures, starting at
   * 0, give 3.
   */
  protected int rowHeaderWidth(int index) {
    int dimCount = 0;
    List<ReportLevel> rowHeaders = grid.getRowHeaders();
    for (int rowIndex = index; rowIndex < rowHeaders.size(); ++rowIndex) {
      ReportLevel rl = rowHeaders.get(rowIndex);
      if (!rl.getHierarchy().isMeasures()) {
        dimCount++;
        dimCount += reportDef.findRowAttribute(rl.getName()).getProperty().size();
      } else {
        break;
      }
    }

    return dimCount;
  }

  /**
   * Same count as rowHeaderWidth, but over the column headers and column attributes.
   */
  protected int columnHeaderWidth(int index) {
    int dimCount = 0;
    List<ReportLevel> columnHeaders = grid.getColumnHeaders();
    for (int i = index; i < columnHeaders.size(); ++i) {
      ReportLevel rl = columnHeaders.get(i);
      if (!rl.getHierarchy().isMeasures()) {
        dimCount++;
        dimCount += reportDef.findColumnAttribute(rl.getName()).getProperty().size();
      } else {
        break;
      }
    }
    return dimCount;
  }

  /**
   * Wraps str in an anchor that calls linkReport, if the attribute for formula defines a link.
   * Aggregates, unknown formulas and attributes without a link get str back unchanged.
   */
  private String buildDrillLink(QueryResultInfo xs, String str, String formula) {

    Attribute attr = attributesByFormula.get(formula);
    // Aggregate positions never receive report links.
    if (xs.hasAggType() || attr == null || attr.getLink() == null) {
      return str;
    }

    try {
      JSONArray context = new JSONArray();
      // Collects level and member pairs from the outermost member inward, stopping at the clicked
      // level. That entry is marked with clickLevel.
      for (Member m : xs.getMembers()) {
        JSONObject jo = new JSONObject();
        jo.put("formula", escapeQuotes(m.getLevel().getUniqueName()));
        jo.put("member", escapeQuotes(m.getUniqueName()));
        context.put(jo);
        if (m.getLevel().getUniqueName().equals(formula)) {
          jo.put("clickLevel", true);
          break;
        }
      }

      Link link = attr.getLink();
      StringBuilder str2 = new StringBuilder();
      // The JSON is escaped for use inside a single-quoted JavaScript string within a
      // double-quoted onclick attribute.
      str2.append("<a onclick=\"linkReport('")
          .append(escapeJsonForAttribute(context))
          .append("');return false;\"");

      if (link.getToolTip() != null) {
        str2.append(" title='").append(Encode.forHtmlAttribute(link.getToolTip())).append("'");
      }

      str2.append(">").append(str).append("</a>");
      str = str2.toString();
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }

    return str;
  }

  /**
   * Modify caption to include a label indicating if it can be drilled to a lower level.
   *
   * @param caption original caption
   * @param pd QueryResultInfo for the caption
   * @param index index within the position
   * @param levels ReportLevels for the position
   * @return new and improved caption
   */
  private String appendDrilldownCaption (String caption, QueryResultInfo pd, int index,
      List<ReportLevel> levels) {

    // don't do this for aggregates
    if (pd.hasAggType()) {
      // Aggregate captions are returned without a drill hint.
      return caption;
    }

    // A hint is added only when a child level exists below this level and that child is not
    // already an attribute of the report.
    Level rightMostChild =
        MDXParseUtil.getChildLevel(levels.get(index).getOlapLevel());

    // The localized RendererDrilldown text receives the child level's caption as its argument.
    if (rightMostChild != null
        && attributesByFormula.get(rightMostChild.getUniqueName()) == null) {
      caption = caption + " " +localization.getString("RendererDrilldown",
          rightMostChild.getCaption());
    }
    return caption;
  }

  /**
   * Returns one width per table column, defaulting to COLUMN_WIDTH. Comma-separated saved widths
   * replace the label columns first, then the data columns. Extra entries are ignored, and an
   * entry that isn't a number throws NumberFormatException.
   */
  float[] computeColumnWidths() {
    float[] columnWidths = new float[totalColumnCount];
    Arrays.fill(columnWidths, DEFAULT_WIDTH);
    Number[] explicitWidths = null;
    String widths = reportDef.getUiAttributes().getRowFieldWidths().getActualWidths();
    // Example: widths "80,150" with rowLabelCount 1 set only the first column to 80.
    if ((widths != null) && (widths.length() != 0)) {
      String[] tempWidths = widths.split(",");
      for (int i = 0; (i < tempWidths.length) && (i < rowLabelCount); i++) {
        columnWidths[i] = Float.parseFloat(tempWidths[i]);
      }
    }
    // Data column widths start at offset rowLabelCount and are capped at the data column count.
    widths = reportDef.getUiAttributes().getColumnDataFieldWidths().getActualWidths();
    if ((widths != null) && (widths.length() != 0)) {
      String[] tempWidths = widths.split(",");
      int dataCols = dataColumnCount();
      for (int i = 0; (i < tempWidths.length) && (i < dataCols); i++) {
        columnWidths[rowLabelCount + i] = Float.parseFloat(tempWidths[i]);
      }
    }
    return columnWidths;
  }

  /**
   * Prepares a JSON array to be included in an attribute value, escaping
   * single quotes within the JSON data.
   * 
   * See also {@link #escapeQuotes(String)}
   */
  public static String escapeJsonForAttribute(JSONArray context) {
    // Single quotes become \' first and double quotes become \x22 second. Example: {"a":"it's"}
    // becomes {\x22a\x22:\x22it\'s\x22}.
    return escapeQuotes(context.toString().replace("'", "\\'"));
  }

  /**
   * Escapes any &quot; characters contained in the given string,
   * replacing them with the text \x22
   */
  public static String escapeQuotes(String input) {
    // Replaces each double quote with the four characters \x22.
    return input.replace("\"", "\\x22");
  }
  
  /**
   * Writes the type, encoded formula and class attributes for an attribute header. A null sort
   * value writes no sort class, only the extra CSS class if one is given.
   */
  public void writeAttributeHeaderAttributes(Writer out, ReportLevel rl, String extraCss, SortOrderEnum sort) throws IOException {
    out.append(" type='attribute'");
    out.append(" formula='");
    out.append(Encode.forHtmlAttribute(rl.getName()));
    out.append("' class='");
    // ASC, DESC and NONE map to sortActiveAsc, sortActiveDesc and sortInactive.
    if (sort == SortOrderEnum.ASC) {
      out.append("sortActiveAsc");
    } else if (sort == SortOrderEnum.DESC) {
      out.append("sortActiveDesc");
    } else if (sort == SortOrderEnum.NONE) {
      out.append("sortInactive");
    }

    if (extraCss != null) {
      out.append(" ").append(extraCss);
    }
    out.append("'");
  }

  /**
   * Writes the attributes of a member header cell for the member at the given slot. This covers
   * the grand total, empty, measure and ordinary member cases. Every case except the early returns
   * ends with a ctx JSON of the level-to-member pairs up to that member.
   */
  public void writeMemberAttributes(Writer out, QueryResultInfo ys, int row, String style) throws IOException {
    Member m = ys.getMembers()[row];

    // An empty slot on a position that is only an aggregate is the grand total cell. It gets no
    // ctx.
    if (m == null && ys.isAggregateOnly()) {
      // Render total cell
      out.append(" type='grandTotal'");
      if (style != null) {
        out.append(" class='").append(style).append("'");
      }
      return;
    }

    // Any other empty slot gets only its class.
    if (m == null) {
      if (style != null) {
        out.append(" class='").append(style).append("'");
      }
      return;
    }

    if (MDXParseUtil.isMeasure(m)) {
      // in some cases, we have order headers even though there is no data to render.
      if (grid.isEmpty()) {
        // A measure header on an empty grid gets only its class, with no sort or context data.
        if (style != null) {
          out.append(" class='").append(style).append("'");
        }
        return;
      }

      // Non-VALUE measures are identified by id; VALUE measures are identified by formula. The
      // formula attribute is left open here and closed by the quote that starts sortctx.
      Measure selectedMeasure = grid.getMeasure(m.getUniqueName());

      if (selectedMeasure != null) {
        if (selectedMeasure.getMeasureTypeEnum() != MeasureTypeEnum.VALUE) {
          out.append(" type='measure' formula='")
             .append(Encode.forHtmlAttribute(selectedMeasure.getId()))
             .append("' metrictype='")
             .append(selectedMeasure.getMeasureTypeEnum().toString());
        } else {
          out.append(" type='measure' metrictype='VALUE' formula='")
              .append(Encode.forHtmlAttribute(selectedMeasure.getFormula()));
        }
      }

      // The sort arrow is shown as active only if every outer column member matches its
      // attribute's sort formula, or equals TOTAL when that is unset.
      boolean ascending = true;
      JSONObject attrvals = new JSONObject();
      for (int i = 0; i < grid.getColumnHeaders().size() - 1; i++) {
        ReportLevel rl = grid.getColumnHeaders().get(i);
        Attribute attr = attributesByFormula.get(rl.getName());

        // Empty outer slots are recorded as TOTAL in the sort context.
        String member = "TOTAL";
        if (ys.getMembers()[i] != null) {
          member = ys.getMembers()[i].getUniqueName();
        }

        String sortMember = "TOTAL";
        if (attr.getSortFormula() != null) {
          sortMember = attr.getSortFormula();
        }

        // One mismatch is enough to show this measure's sort as inactive.
        if (!member.equals(sortMember)) {
          ascending = false;
        }

        try {
          attrvals.put(rl.getName(), member);
        } catch (JSONException e) {
          throw new RuntimeException(e);
        }
      }

      // sortctx maps each outer column level to the member in this column. The client uses it to
      // sort by this exact column.
      out.append("' sortctx='");
      out.append(Encode.forHtmlAttribute(attrvals.toString()));
      out.append("'");

      if (style != null) {
        out.append(" class='").append(style);
        out.append(" ");
        // The class combines the given style with the sort state that the checks above decided.
        if (!ascending || selectedMeasure.getSortOrderEnum() == SortOrderEnum.NONE) {
          out.append("sortInactive");
        } else if (selectedMeasure.getSortOrderEnum() == SortOrderEnum.ASC) {
          out.append("sortActiveAsc");
        } else {
          out.append("sortActiveDesc");
        }
        out.append("'");
      }
    } else {
      // Ordinary members carry their level and unique name as formula and member.
      out.append(" type='member' formula='")
          .append(Encode.forHtmlAttribute(m.getLevel().getUniqueName()))
          .append("' member='")
          .append(Encode.forHtmlAttribute(m.getUniqueName()))
          .append("'");

      if (style != null) {
        out.append(" class='").append(style).append("'");
      }
    }

    // Now context
    JSONObject context = new JSONObject();
    // Measures are recorded by id or formula, following the same rule as the formula attribute;
    // other members are recorded by unique name.
    try {
      for (Member member : ys.getMembers()) {
        if (member == null) {
          continue;
        }
        // A measure member here must match a measure known to the grid.
        if (MDXParseUtil.isMeasure(member)) {
          Measure measure = grid.getMeasure(member.getUniqueName());
          if (measure.getMeasureTypeEnum() != MeasureTypeEnum.VALUE) {
            context.put(member.getLevel().getUniqueName(), measure.getId());
          } else {
            context.put(member.getLevel().getUniqueName(), measure.getFormula());
          }

        } else {
          context.put(member.getLevel().getUniqueName(), member.getUniqueName());
        }

        // Stop at the member being rendered
        if (member == m) {
          // Members after the rendered one are left out, so the context only covers the path down
          // to this cell.
          break;
        }
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }

    // Written for every non-empty member cell, measures included.
    out.append(" ctx='");
    out.append(Encode.forHtmlAttribute(context.toString()));
    out.append("'");
  }

  /**
   * Write filter info context to client for the given grid
   */
  void writeFilterContext (ReportGrid pg, Writer out) throws IOException
  {
    // Puts the whole cell set, serialized as JSON and attribute-encoded, on the pivot container.
    out.append(" id='pivotTable' filterCtx='");
    out.append(Encode.forHtmlAttribute(pg.getCellSet().toJson().toString()));
    out.append("'");
  }

  /**
   * Returns the path of the Excel icon for a data cell, or null. Summary cells get none. A
   * trend-arrow shortcut wins over an arrow override, and both paths use an excel- file name
   * prefix.
   */
  protected String excelIconPath(QueryResultInfo xs, QueryResultInfo ys, FormatShortcutEnum formatShortcut) {
    String str = null;
    if (!isSummaryCell(xs, ys)) {
      if (formatOverrides.containsKey(PivotTableRenderer.ARROW_KEY)
              || ReportUtil.isTrendArrow(formatShortcut)) {
        // The trend arrow image depends on the cell's own value, so the cell is fetched only in
        // this branch.
        if (ReportUtil.isTrendArrow(formatShortcut)) {
          Cell cell = getCell(xs, ys);
          str = "images/report/excel-" + CellStyleFormatter.getTrendArrow(cell, formatShortcut);
        } else {
          str = "images/report/excel-arrow-" +
                  formatOverrides.get(PivotTableRenderer.ARROW_KEY).toLowerCase() + ".gif";
        }
      }
    }
    return str;
  }

}
