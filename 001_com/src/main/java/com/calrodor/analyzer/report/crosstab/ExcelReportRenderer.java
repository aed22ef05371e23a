/*
 * Turns a report grid into an XLSX workbook using Apache POI, with one sheet for the pivot table,
 * a chart sheet for JSON-type reports, and an information sheet describing filters and fields.
 * writeReport is the only entry point: it creates the "Report" sheet, builds every font and style,
 * then writes either a warning (empty or oversized result) or the metadata block followed by the
 * pivot table, and finally streams the workbook. The methods share mutable cursors (currentRow,
 * currentCell, rowIndex) and two caches, one for numeric cell styles and one for embedded icon
 * pictures. createStyles must run before any text is written, because every writer reads the style
 * fields it fills. Each instance owns one workbook and its sheet names are fixed, so writeReport
 * can run only once per instance: a second call would try to add a second "Report" sheet.
 */
package com.calrodor.analyzer.report.crosstab;

import com.calrodor.analyzer.report.QueryResultInfo;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.report.ReportLevel;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.FormatShortcutEnum;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.OrientationEnum;
import com.calrodor.analyzer.schema.report.PageSetup;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;
import com.calrodor.analyzer.schema.report.ScalingEnum;
import com.calrodor.analyzer.service.CVBaseAppContext;
import com.calrodor.analyzer.service.ChartSettings;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.util.ReportUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.olap4j.OlapException;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.Property;

public class ExcelReportRenderer extends PivotTableRenderer implements Serializable {

  private static final long serialVersionUID = -729265862206730724L;
  /**
   * The one workbook every sheet, style, font and picture of this renderer belongs to; it is
   * created in the constructor and written out by writeReport or by one of the warning writers.
   */
  private XSSFWorkbook workbook;

  /**
   * Pixel width handed to ChartSettings for the chart image, and the reference width when the
   * embedded picture is scaled.
   */
  private static final int CHART_WIDTH = 900;

  /**
   * Pixel height handed to ChartSettings, and the reference height when the embedded picture is
   * scaled.
   */
  private static final int CHART_HEIGHT = 550;

  /**
   * Horizontal factor passed to Picture.resize: an image exactly CHART_WIDTH pixels wide is scaled
   * by 900/900 * 14 = 14.
   */
  private static final double CHART_WIDTH_CM = 14;

  /**
   * Vertical factor passed to Picture.resize: an image exactly CHART_HEIGHT pixels tall is scaled
   * by 550/550 * 27.5 = 27.5.
   */
  private static final double CHART_HEIGHT_CM = 27.5;

  /**
   * Holds the pivot table, or the no-data or too-large warning; writeMergedCell and writeValueCell
   * always draw on this sheet.
   */
  private Sheet reportSheet;

  /**
   * Created only when at least one information section is shown; writeAttributeRows writes here,
   * so it must exist before that method runs.
   */
  private Sheet infoSheet;

  /**
   * Only created for JSON-type reports, and it then sits between the report sheet and the
   * information sheet.
   */
  private Sheet chartSheet;

  /**
   * Shared row cursor that the writers reassign as they go; writeReport and the warning writers
   * shadow it with a local variable instead.
   */
  private Row currentRow;

  /**
   * Last cell touched; writeTextCell overwrites it as a side effect, so its value after any helper
   * call is that helper's last cell.
   */
  private Cell currentCell;

  /**
   * Temporary image files returned by the exporter; all of them are deleted after the first one is
   * embedded.
   */
  private File[] chartFiles;

  /**
   * Regular 10-point font used by most pivot styles and by plain data cells in getCellStyle.
   */
  private Font normalFont;

  private Font smallFont;

  /**
   * 8-point bold font for labels on the metadata block and information sheet.
   */
  private Font smallBoldFont;

  private Font headerFont;

  private Font titleFont;

  /**
   * 10-point bold font for totals, bold headers and the blank spacer row.
   */
  private Font boldFont;

  // Styles
  private XSSFCellStyle filterCellStyle;

  /**
   * Fill and border style for property captions under attribute headings.
   */
  private XSSFCellStyle pivotCellStyle;

  /**
   * Despite its name, applied to row member labels in the pivot body when the row is not an
   * aggregate.
   */
  private XSSFCellStyle columnHeaderStyle;

  private XSSFCellStyle dataCellStyle;

  /**
   * Despite its name, applied to column headers whose member is a measure.
   */
  private XSSFCellStyle rowHeaderStyle;

  /**
   * Used for value cells whose column has no measure, except in the last data column.
   */
  private XSSFCellStyle totalValueStyle;

  /**
   * Total style with a left border but no right one, used for the first value cell of an aggregate
   * row so the row's left edge is closed.
   */
  private XSSFCellStyle grandTotalLeftStyle;

  /**
   * Total style with a right border but no left one, used as the base for last-column cells of
   * aggregate rows or columns.
   */
  private XSSFCellStyle grandTotalRightStyle;

  /**
   * Darker bold style cloned for the last column when that column is aggregate-only.
   */
  private XSSFCellStyle subtotalStyle;

  /**
   * Right-aligned white style for last-column value cells, both with and without a measure.
   */
  private XSSFCellStyle plainValueStyle;

  /**
   * Bold centred style for column headers of aggregate columns.
   */
  private XSSFCellStyle boldHeaderStyle;

  /**
   * Bold style for row labels of aggregate rows.
   */
  private XSSFCellStyle boldLabelStyle;

  /**
   * Large centred style for the no-data and too-large warnings.
   */
  private XSSFCellStyle titleCellStyle;

  private XSSFCellStyle labelStyle;

  private XSSFCellStyle valueTextStyle;

  private XSSFCellStyle infoValueStyle;

  private XSSFCellStyle sectionHeaderStyle;

  private XSSFCellStyle chartTitleStyle;

  private XSSFCellStyle attributeLabelStyle;

  private XSSFCellStyle emptyRowStyle;

  /**
   * Next free row of the report sheet; writeMetadata resets it to 2, and each writer then advances
   * it past the rows it fills.
   */
  private int rowIndex = 2;

  private DataFormat dataFormat;

  // Caching styles.
  private Map<String, XSSFCellStyle> styleCache;

  /**
   * Colours shared by the styles below; each is one XSSFColor instance reused by every style that
   * needs it.
   */
  private XSSFColor whiteColor;

  private XSSFColor lightGrayColor;

  private XSSFColor grayColor;

  private XSSFColor darkGrayColor;

  private XSSFColor greenColor;

  private XSSFColor blueColor;

  private XSSFColor borderColor;

  private XSSFColor yellowColor;

  private CreationHelper creationHelper;

  /**
   * Maps an icon resource path to its workbook picture index, so each icon image is added to the
   * workbook once however many cells show it.
   */
  private Map<String, Integer> pictureIds = new HashMap<String, Integer>();

  /**
   * Read once from the page setup; when false, writeMergedCell only repeats values across cells
   * and registers no merged regions.
   */
  private boolean mergePivotCells;

  /**
   * Constructs an Excel renderer.
   * 
   * @param grid
   *          the report grid
   * @param mgr
   *          a pivot table manager
   */
  public ExcelReportRenderer(ReportGrid grid, AnalysisAreaManager mgr) {
    // The superclass constructor sets reportDef, which the following lines read.
    super(grid, mgr);
    workbook = new XSSFWorkbook();
    creationHelper = workbook.getCreationHelper();
    dataFormat = workbook.createDataFormat();
    this.styleCache = new HashMap<String, XSSFCellStyle>();
    // The merge preference is fixed when the renderer is built, so page-setup changes made
    // afterwards do not affect this export.
    mergePivotCells = reportDef.getReport().getPageSetup().isExcelMergePivotCells();
  }

  /**
   * Writes the report to a given output stream. When the table exceeds the
   * export limit, a warning is written instead of the table.
   * 
   * @param out
   *          an output stream
   * @throws java.io.IOException
   *           if there is an error when creating the report
   */
  public void writeReport(OutputStream out) throws IOException {
    // Sheets appear in the workbook in the order they are created, so this one is always the first
    // tab.
    reportSheet = workbook.createSheet("Report");

    // Print settings are applied per sheet; the chart and information sheets repeat this call so
    // that all sheets print alike.
    applyPrintSetup(reportSheet);
    reportSheet.setDisplayGridlines(false);

    // assemble styles
    createStyles();

    // An empty result produces only the warning sheet: the workbook is written immediately and no
    // chart or information sheet is added.
    if (grid.isEmptyResult()) {
      writeNoDataReport(out);
      return;
    }

    // Both dimensions are checked against the same maxExportRows limit; with a limit of 1000, a
    // grid of 1000 columns and 10 rows is already refused because the test uses >=.
    final int columnCount = computeTotalColumns();
    final int rowCount = computeTotalRows();

    if ((columnCount >= maxExportRows) || (rowCount >= maxExportRows)) {
      // The warning writer streams the workbook itself, so returning here skips the chart, the
      // information sheet and the debug log.
      writeTooLargeReport(out, this.reportDef);
      return;
    } else {
      try {
        // writePivotTable declares OlapException, which this method cannot throw, so it is wrapped
        // in an unchecked exception.
        writePivotTable();
      } catch (OlapException ex) {
        throw new RuntimeException(ex);
      }
    }

    // A chart sheet is added only for JSON-type reports; other types end up with just the report
    // and information sheets.
    if (reportDef.getReportTypeEnum() == ReportTypeEnum.JSON) {
      ChartSettings chartSettings = new ChartSettings(CHART_WIDTH,
          CHART_HEIGHT, reportDef);
      ReportExporter reportExporter = new ReportExporter(grid, areaManager,
          chartSettings);

      // Generate the image
      chartFiles = reportExporter.export();

      chartSheet = workbook.createSheet("Chart");

      applyPrintSetup(chartSheet);

      // The title spans columns 3 to 16 of row 1; the value goes into column 3, the first cell of
      // that region.
      this.chartSheet.addMergedRegion(new CellRangeAddress(1, 1, 3, 16));
      Row currentRow = getOrCreateRow(chartSheet, 1);
      this.currentCell = currentRow.createCell(3);

      this.currentCell.setCellType(CellType.STRING);
      this.currentCell.setCellStyle(chartTitleStyle);
      RichTextString richVal = this.creationHelper
          .createRichTextString(reportDef.getReportName());
      this.currentCell.setCellValue(richVal);

      // A null or empty export leaves the chart sheet holding only its title.
      if (chartFiles != null && chartFiles.length > 0) {
        ByteArrayOutputStream chartBAOS = null;

        try {
          chartBAOS = new ByteArrayOutputStream();

          // Only the first exported file is embedded; it is decoded and re-encoded as PNG into
          // memory because addPicture needs raw bytes.
          BufferedImage img = ImageIO.read(chartFiles[0]);
          ImageIO.write(img, "png", chartBAOS);

          // The picture's top-left corner sits at column 3, row 4, three rows below the title;
          // MOVE_DONT_RESIZE keeps its size if the columns are resized.
          ClientAnchor anchor = this.creationHelper.createClientAnchor();
          anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);
          anchor.setCol1(3);
          anchor.setRow1(4);

          Drawing drawing = this.chartSheet.createDrawingPatriarch();
          Picture pict = drawing.createPicture(anchor, this.workbook
              .addPicture(chartBAOS.toByteArray(), Workbook.PICTURE_TYPE_PNG));

          // Each axis is scaled by the image's size relative to the requested chart size times a
          // fixed factor; a 450-pixel-wide image gets 450/900 * 14 = 7.
          pict.resize((img.getWidth() / (double) CHART_WIDTH)
              * CHART_WIDTH_CM, (img.getHeight() / (double) CHART_HEIGHT)
              * CHART_HEIGHT_CM);

          this.chartSheet.setDisplayGridlines(false);
        } finally {
          if (chartBAOS != null) {
            chartBAOS.close();
          }

          // Remove temp chart files.
          for (File chartFile : chartFiles) {
            if (!chartFile.delete()) {
              this.log.warn("Unable to delete temp chart file: "
                  + chartFile.getAbsolutePath());
            }
          }
        }
      }
    }

    // Written after the chart sheet so that it becomes the last tab.
    writeInfoSheet();

    // The stream is written here but not closed, so closing it stays with the caller.
    workbook.write(out);

    logReportDebug();
  }

  /**
   * Builds the "Report_Information" sheet from up to three sections: filter summary,
   * about-this-report entries, and descriptions of the fields used. Each section can be hidden
   * through an application property that defaults to false; index is the next free row, and every
   * section ends with a blank row.
   */
  private void writeInfoSheet() {
    boolean hideFilterSummary = CVBaseAppContext.getInstance().getBooleanProperty(
        "renderer.metadata.hide.filterSummary", false); //$NON-NLS-1$
    boolean hideAboutReport = CVBaseAppContext.getInstance().getBooleanProperty(
        "renderer.metadata.hide.aboutThisReport", false); //$NON-NLS-1$
    boolean hideFieldsUsed = CVBaseAppContext.getInstance().getBooleanProperty(
        "renderer.metadata.hide.fieldsUsed", false); //$NON-NLS-1$

    // When all three sections are hidden, the sheet is not created at all and infoSheet stays
    // null.
    if (hideAboutReport && hideFilterSummary && hideFieldsUsed) {
      return;
    }

    infoSheet = workbook.createSheet("Report_Information");
    applyPrintSetup(infoSheet);
    infoSheet.setDisplayGridlines(false);

    int index = 0;
    if (!hideFilterSummary) {
      currentRow = getOrCreateRow(infoSheet, index);
      writeTextCell(currentRow, 0,
          localization.getString("RendererFilterSummary"), sectionHeaderStyle); //$NON-NLS-1$
      index++;
      List<String> summary = this.getFilterSummary();

      // The "filters used" label and the first summary entry share this row; each later entry goes
      // one row further down in column 1.
      currentRow = getOrCreateRow(infoSheet, index);
      currentCell = currentRow.createCell(0);
      writeTextCell(currentRow, 0,
          localization.getString("RendererFiltersUsed"), labelStyle); //$NON-NLS-1$

      // Each iteration writes into the current row and then moves to the next one, so n entries
      // fill n rows starting at the label row.
      for (String summaryTxt : summary) {
        currentCell = currentRow.createCell(1);

        this.currentCell.setCellType(CellType.STRING);
        this.currentCell.setCellStyle(infoValueStyle);
        RichTextString richVal = this.creationHelper
            .createRichTextString(summaryTxt);
        this.currentCell.setCellValue(richVal);
        index++;
        currentRow = getOrCreateRow(infoSheet, index);
      }

      // Adds the blank row; with an empty summary the label row is never advanced past, so this
      // step only moves to the row right after the label and the next section starts there with no
      // gap.
      index++;
    }

    if (!hideAboutReport) {
      currentRow = getOrCreateRow(infoSheet, index);
      writeTextCell(currentRow, 0,
          localization.getString("RendererAboutReport"), sectionHeaderStyle); //$NON-NLS-1$
      index++;

      // One row per entry: the label goes in column 0, and the value in column 1 only when it is
      // non-null.
      List<CellRenderer.LabelValue> values = getAboutReportEntries();

      for (CellRenderer.LabelValue value : values) {
        currentRow = getOrCreateRow(infoSheet, index);
        writeTextCell(currentRow, 0, value.label, labelStyle);
        if (value.value != null) {
          currentRow = getOrCreateRow(infoSheet, index);
          writeTextCell(currentRow, 1, value.value, valueTextStyle);
        }

        index++;
      }

      // Blank row after the section.
      index++;
    }

    if (!hideFieldsUsed) {
      currentRow = getOrCreateRow(infoSheet, index);
      writeTextCell(currentRow, 0, localization.getString("RendererFieldsUsed"), //$NON-NLS-1$
          sectionHeaderStyle);
      index++;

      // Row attributes are listed before column attributes. Each uses a fixed stride of four rows,
      // even when writeAttributeDescription finds no help and writes nothing, which leaves four
      // blank rows.
      for (Attribute attribute : reportDef.getRowAttributeList()) {
        writeAttributeDescription(reportDef, attribute, index);
        index += 4;
      }
      for (Attribute attribute : reportDef.getColumnAttributeList()) {
        writeAttributeDescription(reportDef, attribute, index);
        index += 4;
      }

      // Measures advance by the number of rows writeAttributeRows reports, so a measure without an
      // original name takes three rows and one with an original name takes four.
      for (Measure measure : reportDef.getMeasures()) {
        String origName = null;
        // Only VALUE-type measures get an original-name line; any other type passes null and that
        // line is skipped.
        if (measure.getMeasureTypeEnum() == MeasureTypeEnum.VALUE) {
          origName = getMeasureDisplayLabel(measure);
        }
        index += writeAttributeRows(getMeasureName(measure), origName,
            getMeasureDescription(measure), index);
      }
    }

    // Sizing happens after all rows are written, because autoSizeColumn measures only the cells
    // that exist at that moment.
    infoSheet.autoSizeColumn(0);
    infoSheet.autoSizeColumn(1);
  }

  /**
   * Looks up the help entry for the attribute's formula in the report's cube and writes the label,
   * original name and description rows at index. Nothing is written when no help entry exists; the
   * caller still advances by four rows.
   */
  private void writeAttributeDescription(ReportDefinition reportDef,
      Attribute attribute, int index) {
    AttributeHelp ah = this.helpGenerator.getAttributeHelp(reportDef.getCube(),
        attribute.getFormula());
    if (ah != null) {
      writeAttributeRows(getAttributeLabel(attribute.getFormula(), false),
          getAttributeLabel(attribute.getFormula(), true), ah
              .getPresentationFieldHelp().getDisplayDescription(), index);
    }
  }

  /**
   * Writes a field block on the information sheet and returns how many rows the caller should move
   * on: the label row, an optional original-name row, the description row and one spare blank row.
   * Example: a block at row 10 without an original name writes rows 10 and 11 and returns 3, so
   * the next block starts at row 13.
   */
  private int writeAttributeRows(String label, String origName,
      String description, int index) {
    int rows = 2;

    currentRow = getOrCreateRow(infoSheet, index);
    writeTextCell(currentRow, 0, label, attributeLabelStyle);
    if (origName != null) {
      currentRow = getOrCreateRow(infoSheet, ++index);
      writeTextCell(currentRow,
          0,
          this.localization.getString("dlgEditColumnOrigName") + ":", labelStyle);
      writeTextCell(currentRow, 1, origName, valueTextStyle);
      rows++;
    }
    currentRow = getOrCreateRow(infoSheet, ++index);
    rows++;
    writeTextCell(currentRow, 0,
        localization.getString("RendererDescription"), labelStyle); //$NON-NLS-1$

    // A null description is replaced by a localized "no description" text, so the value cell is
    // never left empty.
    String description2 = (description != null ? description : localization
        .getString("RendererNoDescription")); //$NON-NLS-1$

    writeTextCell(currentRow, 1, description2, valueTextStyle);
    return rows;
  }

  /**
   * Places the localized no-data message at row 5, column 0 and merges rows 5 to 15 and columns 0
   * to 15, so the centred title style shows the text in a large block; the workbook is then
   * written straight to the stream.
   */
  private void writeNoDataReport(OutputStream out) throws IOException {
    Row currentRow = getOrCreateRow(reportSheet, 5);
    reportSheet.setDisplayGridlines(false);
    writeTextCell(currentRow, 0,
        localization.getString("RendererNoDataWarning"), titleCellStyle); //$NON-NLS-1$
    reportSheet.addMergedRegion(new CellRangeAddress(5, 15, 0, 15));

    workbook.write(out);
  }

  /**
   * Writes the about entries, the export time and the filter summary at the top of the report
   * sheet, starting at row 2. It uses the same property keys as writeInfoSheet, so hiding a
   * section also hides it here. Afterwards rowIndex points two rows past the last filled row, with
   * an empty spacer cell in between.
   */
  private void writeMetadata() {
    this.rowIndex = 2;

    if (!CVBaseAppContext.getInstance().getBooleanProperty(
        "renderer.metadata.hide.aboutThisReport", false)) { //$NON-NLS-1$
      List<CellRenderer.LabelValue> values = getAboutReportEntries();
      for (CellRenderer.LabelValue value : values) {
        currentRow = getOrCreateRow(reportSheet, rowIndex);
        writeTextCell(currentRow, 0, value.label, labelStyle);
        if (value.value != null) {
          writeTextCell(currentRow, 1, value.value, valueTextStyle);
        }

        this.rowIndex++;
      }

      currentRow = getOrCreateRow(reportSheet, rowIndex);

      writeTextCell(currentRow, 0,
          localization.getString("RendererDataExported"), labelStyle);
      // The export time is taken when this method runs, not when the query ran.
      writeTextCell(currentRow, 1, formatDate(new Date()), valueTextStyle);

      this.rowIndex++;
    }

    if (!CVBaseAppContext.getInstance().getBooleanProperty(
        "renderer.metadata.hide.filterSummary", false) ) { //$NON-NLS-1$

      // As on the information sheet, the label and the first filter entry share a row.
      currentRow = getOrCreateRow(reportSheet, rowIndex);
      // Print filters.
      writeTextCell(currentRow, 0,
          localization.getString("RendererFiltersUsed"), labelStyle); //$NON-NLS-1$

      List<String> summary = this.getFilterSummary();

      for (String summaryTxt : summary) {
        currentRow = getOrCreateRow(reportSheet, rowIndex);
        writeTextCell(currentRow, 1, summaryTxt, valueTextStyle);
        this.rowIndex++;
      }

      // With no filters, the "no value" text is written into the label row's value column;
      // rowIndex has not moved, so the next step leaves the row after it blank.
      if (summary == null || summary.size() == 0) {
        writeTextCell(currentRow, 1,
            localization.getString("RendererNoValue"), valueTextStyle); //$NON-NLS-1$
      }
    }

    // Leaves one row untouched, so with three filter entries ending at row 9, rowIndex moves from
    // 10 to 11.
    this.rowIndex++;

    // Write blank row after metadata.
    currentRow = getOrCreateRow(reportSheet, rowIndex);
    // An empty string is written rather than leaving the row missing, so the spacer row exists and
    // carries emptyRowStyle.
    writeTextCell(currentRow, 0, "", emptyRowStyle);
    this.rowIndex++;
  }

  /**
   * Writes the localized too-large message with maxExportRows filled in for both of its
   * placeholders, merges rows 5 to 20 and columns 0 to 20, and streams the workbook, skipping
   * everything writeReport would add afterwards.
   */
  private void writeTooLargeReport(OutputStream out, ReportDefinition reportDef)
      throws IOException {
    Row currentRow = getOrCreateRow(reportSheet, 5);
    reportSheet.setDisplayGridlines(false);
    writeTextCell(currentRow, 0, localization.getString(
        "RendererExcelTableTooBig", String.valueOf(maxExportRows), String.valueOf(maxExportRows)), titleCellStyle); //$NON-NLS-1$
    reportSheet.addMergedRegion(new CellRangeAddress(5, 20, 0, 20));

    workbook.write(out);
  }

  /**
   * Creates a new cell at col, replacing any cell already in that column of the row, and stores it
   * in currentCell. A null style keeps the workbook default instead of reusing a previous style.
   */
  private void writeTextCell(Row currentRow, int col, String value,
      CellStyle style) {
    currentCell = currentRow.createCell(col);
    currentCell.setCellType(CellType.STRING);

    if (style != null) {
      this.currentCell.setCellStyle(style);
    }

    RichTextString richVal = this.creationHelper
        .createRichTextString(value);
    currentCell.setCellValue(richVal);
  }

  /**
   * Writes a rectangular header region on the report sheet. When merging is enabled and the region
   * covers more than one cell, it is registered as a merged region. Every cell in the rectangle is
   * still written, so borders and fill cover the whole block either way. With blankRemaining set,
   * only the top-left cell gets the value; otherwise it is repeated. Example: rows 10 to 11 and
   * columns 3 to 4 with blankRemaining false gives four cells holding the same label.
   */
  private void writeMergedCell(Row currentRow, int firstRow, int lastRow,
      int firstCol, int lastCol, String value, CellStyle style,
      boolean blankRemaining) {
    // A single-cell region is never registered, since a one-cell merge has nothing to join.
    if (mergePivotCells && (firstRow != lastRow || firstCol != lastCol)) {
      reportSheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow,
          firstCol, lastCol));
    }
    for (int x = firstRow; x < lastRow + 1; x++) {
      Row rec = getOrCreateRow(reportSheet, x);
      for (int i = firstCol; i < lastCol + 1; i++) {
        if (!blankRemaining || (x == firstRow && i == firstCol)) {
          writeTextCell(rec, i, value, style);
        } else {
          writeTextCell(rec, i, "", style);
        }
      }
    }
  }

  /**
   * Builds the shared colours, six fonts and fixed styles in one pass; every style field is null
   * until this runs. The bordered, filled styles are used in the pivot table, while the borderless
   * ones are for metadata, warnings and the chart title.
   */
  private void createStyles() {
    // Build colors
    this.whiteColor = new XSSFColor(Color.WHITE);
    this.lightGrayColor = new XSSFColor();
    this.lightGrayColor.setRGB(new byte[] { (byte) 245, (byte) 245,
        (byte) 245 });

    this.grayColor = new XSSFColor();
    this.grayColor.setRGB(new byte[] { (byte) 229, (byte) 229, (byte) 229 });

    this.darkGrayColor = new XSSFColor();
    this.darkGrayColor.setRGB(new byte[] { (byte) 211, (byte) 211,
        (byte) 211 });

    this.greenColor = new XSSFColor();
    this.greenColor.setRGB(new byte[] { (byte) 188, (byte) 233, (byte) 249 });

    this.blueColor = new XSSFColor();
    this.blueColor.setRGB(new byte[] { (byte) 252, (byte) 229, (byte) 45 });

    this.borderColor = new XSSFColor();
    this.borderColor.setRGB(new byte[] { (byte) 153, (byte) 153, (byte) 153 });

    this.yellowColor = new XSSFColor();
    this.yellowColor.setRGB(new byte[] { (byte) 255, (byte) 247, (byte) 214 });

    // Build fonts
    titleFont = workbook.createFont();
    // Every font is Verdana and differs only in size (16, 12, 10 or 8 points) and weight.
    titleFont.setFontHeightInPoints((short) 16);
    titleFont.setFontName("Verdana");
    titleFont.setBold(true);

    headerFont = workbook.createFont();
    headerFont.setFontHeightInPoints((short) 12);
    headerFont.setFontName("Verdana");
    headerFont.setBold(true);

    smallFont = workbook.createFont();
    smallFont.setFontHeightInPoints((short) 8);
    smallFont.setFontName("Verdana");
    smallFont.setBold(false);

    smallBoldFont = workbook.createFont();
    smallBoldFont.setFontHeightInPoints((short) 8);
    smallBoldFont.setFontName("Verdana");
    smallBoldFont.setBold(true);

    boldFont = workbook.createFont();
    boldFont.setFontHeightInPoints((short) 10);
    boldFont.setFontName("Verdana");
    boldFont.setBold(true);

    normalFont = workbook.createFont();
    normalFont.setFontHeightInPoints((short) 10);
    normalFont.setFontName("Verdana");
    normalFont.setBold(false);

    // Build Styles
    filterCellStyle = workbook.createCellStyle();
    filterCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    filterCellStyle.setVerticalAlignment(VerticalAlignment.TOP);
    filterCellStyle.setLeftBorderColor(borderColor);
    filterCellStyle.setBottomBorderColor(borderColor);
    filterCellStyle.setRightBorderColor(borderColor);
    filterCellStyle.setTopBorderColor(borderColor);
    filterCellStyle.setBorderBottom(BorderStyle.THIN);
    filterCellStyle.setBorderLeft(BorderStyle.THIN);
    filterCellStyle.setBorderRight(BorderStyle.THIN);
    filterCellStyle.setBorderTop(BorderStyle.THIN);
    filterCellStyle.setFont(normalFont);
    filterCellStyle.setFillForegroundColor(blueColor);
    filterCellStyle.setAlignment(HorizontalAlignment.LEFT);
    filterCellStyle.setWrapText(true);

    pivotCellStyle = workbook.createCellStyle();
    pivotCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    pivotCellStyle.setVerticalAlignment(VerticalAlignment.TOP);
    pivotCellStyle.setLeftBorderColor(borderColor);
    pivotCellStyle.setBottomBorderColor(borderColor);
    pivotCellStyle.setRightBorderColor(borderColor);
    pivotCellStyle.setTopBorderColor(borderColor);
    pivotCellStyle.setBorderBottom(BorderStyle.THIN);
    pivotCellStyle.setBorderLeft(BorderStyle.THIN);
    pivotCellStyle.setBorderRight(BorderStyle.THIN);
    pivotCellStyle.setBorderTop(BorderStyle.THIN);
    pivotCellStyle.setFont(normalFont);
    pivotCellStyle.setFillForegroundColor(yellowColor);
    pivotCellStyle.setAlignment(HorizontalAlignment.LEFT);
    pivotCellStyle.setWrapText(true);

    rowHeaderStyle = workbook.createCellStyle();
    rowHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    rowHeaderStyle.setVerticalAlignment(VerticalAlignment.TOP);
    rowHeaderStyle.setLeftBorderColor(borderColor);
    rowHeaderStyle.setBottomBorderColor(borderColor);
    rowHeaderStyle.setRightBorderColor(borderColor);
    rowHeaderStyle.setTopBorderColor(borderColor);
    rowHeaderStyle.setBorderBottom(BorderStyle.THIN);
    rowHeaderStyle.setBorderLeft(BorderStyle.THIN);
    rowHeaderStyle.setBorderRight(BorderStyle.THIN);
    rowHeaderStyle.setBorderTop(BorderStyle.THIN);
    rowHeaderStyle.setFont(normalFont);
    rowHeaderStyle.setFillForegroundColor(greenColor);
    rowHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
    rowHeaderStyle.setWrapText(true);

    columnHeaderStyle = workbook.createCellStyle();
    columnHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    columnHeaderStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    columnHeaderStyle.setLeftBorderColor(borderColor);
    columnHeaderStyle.setBottomBorderColor(borderColor);
    columnHeaderStyle.setRightBorderColor(borderColor);
    columnHeaderStyle.setTopBorderColor(borderColor);
    columnHeaderStyle.setBorderBottom(BorderStyle.THIN);
    columnHeaderStyle.setBorderLeft(BorderStyle.THIN);
    columnHeaderStyle.setBorderRight(BorderStyle.THIN);
    columnHeaderStyle.setBorderTop(BorderStyle.THIN);
    columnHeaderStyle.setFont(normalFont);
    columnHeaderStyle.setFillForegroundColor(lightGrayColor);
    columnHeaderStyle.setAlignment(HorizontalAlignment.LEFT);

    dataCellStyle = workbook.createCellStyle();
    dataCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    dataCellStyle.setVerticalAlignment(VerticalAlignment.TOP);
    dataCellStyle.setLeftBorderColor(borderColor);
    dataCellStyle.setBottomBorderColor(borderColor);
    dataCellStyle.setRightBorderColor(borderColor);
    dataCellStyle.setTopBorderColor(borderColor);
    dataCellStyle.setBorderBottom(BorderStyle.THIN);
    dataCellStyle.setBorderLeft(BorderStyle.THIN);
    dataCellStyle.setBorderRight(BorderStyle.THIN);
    dataCellStyle.setBorderTop(BorderStyle.THIN);
    dataCellStyle.setFont(normalFont);
    dataCellStyle.setFillForegroundColor(lightGrayColor);
    dataCellStyle.setAlignment(HorizontalAlignment.CENTER);
    dataCellStyle.setWrapText(true);

    // Has top and bottom borders only, so a run of adjacent value cells reads as a horizontal
    // band.
    totalValueStyle = workbook.createCellStyle();
    totalValueStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    totalValueStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    totalValueStyle.setBottomBorderColor(borderColor);
    totalValueStyle.setTopBorderColor(borderColor);
    totalValueStyle.setBorderBottom(BorderStyle.THIN);
    totalValueStyle.setBorderTop(BorderStyle.THIN);
    totalValueStyle.setFont(normalFont);
    totalValueStyle.setFillForegroundColor(whiteColor);
    totalValueStyle.setAlignment(HorizontalAlignment.RIGHT);

    grandTotalLeftStyle = workbook.createCellStyle();
    grandTotalLeftStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    grandTotalLeftStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    grandTotalLeftStyle.setLeftBorderColor(borderColor);
    grandTotalLeftStyle.setBottomBorderColor(borderColor);
    grandTotalLeftStyle.setTopBorderColor(borderColor);
    grandTotalLeftStyle.setBorderBottom(BorderStyle.THIN);
    grandTotalLeftStyle.setBorderLeft(BorderStyle.THIN);
    grandTotalLeftStyle.setBorderTop(BorderStyle.THIN);
    grandTotalLeftStyle.setFont(boldFont);
    grandTotalLeftStyle.setFillForegroundColor(grayColor);
    grandTotalLeftStyle.setAlignment(HorizontalAlignment.RIGHT);

    grandTotalRightStyle = workbook.createCellStyle();
    grandTotalRightStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    grandTotalRightStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    grandTotalRightStyle.setRightBorderColor(borderColor);
    grandTotalRightStyle.setBottomBorderColor(borderColor);
    grandTotalRightStyle.setTopBorderColor(borderColor);
    grandTotalRightStyle.setBorderBottom(BorderStyle.THIN);
    grandTotalRightStyle.setBorderRight(BorderStyle.THIN);
    grandTotalRightStyle.setBorderTop(BorderStyle.THIN);
    grandTotalRightStyle.setFont(boldFont);
    grandTotalRightStyle.setFillForegroundColor(grayColor);
    grandTotalRightStyle.setAlignment(HorizontalAlignment.RIGHT);

    subtotalStyle = workbook.createCellStyle();
    subtotalStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    subtotalStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    subtotalStyle.setRightBorderColor(borderColor);
    subtotalStyle.setBottomBorderColor(borderColor);
    subtotalStyle.setTopBorderColor(borderColor);
    subtotalStyle.setBorderBottom(BorderStyle.THIN);
    subtotalStyle.setBorderRight(BorderStyle.THIN);
    subtotalStyle.setBorderTop(BorderStyle.THIN);
    subtotalStyle.setFont(boldFont);
    subtotalStyle.setFillForegroundColor(darkGrayColor);
    subtotalStyle.setAlignment(HorizontalAlignment.RIGHT);

    plainValueStyle = workbook.createCellStyle();
    plainValueStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    plainValueStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    plainValueStyle.setRightBorderColor(borderColor);
    plainValueStyle.setBottomBorderColor(borderColor);
    plainValueStyle.setTopBorderColor(borderColor);
    plainValueStyle.setBorderBottom(BorderStyle.THIN);
    plainValueStyle.setBorderRight(BorderStyle.THIN);
    plainValueStyle.setBorderTop(BorderStyle.THIN);
    plainValueStyle.setFont(normalFont);
    plainValueStyle.setFillForegroundColor(whiteColor);
    plainValueStyle.setAlignment(HorizontalAlignment.RIGHT);

    boldHeaderStyle = workbook.createCellStyle();
    boldHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    boldHeaderStyle.setVerticalAlignment(VerticalAlignment.TOP);
    boldHeaderStyle.setLeftBorderColor(borderColor);
    boldHeaderStyle.setBottomBorderColor(borderColor);
    boldHeaderStyle.setRightBorderColor(borderColor);
    boldHeaderStyle.setTopBorderColor(borderColor);
    boldHeaderStyle.setBorderBottom(BorderStyle.THIN);
    boldHeaderStyle.setBorderLeft(BorderStyle.THIN);
    boldHeaderStyle.setBorderRight(BorderStyle.THIN);
    boldHeaderStyle.setBorderTop(BorderStyle.THIN);
    boldHeaderStyle.setFont(boldFont);
    boldHeaderStyle.setFillForegroundColor(lightGrayColor);
    boldHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
    boldHeaderStyle.setWrapText(true);

    boldLabelStyle = workbook.createCellStyle();
    boldLabelStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    boldLabelStyle.setVerticalAlignment(VerticalAlignment.TOP);
    boldLabelStyle.setLeftBorderColor(borderColor);
    boldLabelStyle.setBottomBorderColor(borderColor);
    boldLabelStyle.setRightBorderColor(borderColor);
    boldLabelStyle.setTopBorderColor(borderColor);
    boldLabelStyle.setBorderBottom(BorderStyle.THIN);
    boldLabelStyle.setBorderLeft(BorderStyle.THIN);
    boldLabelStyle.setBorderRight(BorderStyle.THIN);
    boldLabelStyle.setBorderTop(BorderStyle.THIN);
    boldLabelStyle.setFont(boldFont);
    boldLabelStyle.setFillForegroundColor(grayColor);
    boldLabelStyle.setAlignment(HorizontalAlignment.LEFT);
    boldLabelStyle.setWrapText(true);

    // The borderless styles below set a fill colour but no fill pattern.
    titleCellStyle = workbook.createCellStyle();
    titleCellStyle.setFillForegroundColor(whiteColor);
    titleCellStyle.setFont(titleFont);
    titleCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    titleCellStyle.setAlignment(HorizontalAlignment.CENTER);

    labelStyle = workbook.createCellStyle();
    labelStyle.setFillForegroundColor(whiteColor);
    labelStyle.setFont(smallBoldFont);
    labelStyle.setAlignment(HorizontalAlignment.LEFT);

    valueTextStyle = workbook.createCellStyle();
    valueTextStyle.setFillForegroundColor(whiteColor);
    valueTextStyle.setFont(smallFont);
    valueTextStyle.setAlignment(HorizontalAlignment.LEFT);

    infoValueStyle = workbook.createCellStyle();
    infoValueStyle.setFillForegroundColor(whiteColor);
    infoValueStyle.setFont(smallFont);
    infoValueStyle.setAlignment(HorizontalAlignment.LEFT);
    infoValueStyle.setVerticalAlignment(VerticalAlignment.CENTER);

    sectionHeaderStyle = workbook.createCellStyle();
    sectionHeaderStyle.setFillForegroundColor(whiteColor);
    sectionHeaderStyle.setFont(headerFont);
    sectionHeaderStyle.setAlignment(HorizontalAlignment.LEFT);

    chartTitleStyle = workbook.createCellStyle();
    chartTitleStyle.setFillForegroundColor(whiteColor);
    chartTitleStyle.setFont(headerFont);
    chartTitleStyle.setAlignment(HorizontalAlignment.CENTER);
    chartTitleStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    chartTitleStyle.setWrapText(true);

    attributeLabelStyle = workbook.createCellStyle();
    attributeLabelStyle.setFillForegroundColor(whiteColor);
    attributeLabelStyle.setFont(smallBoldFont);
    attributeLabelStyle.setAlignment(HorizontalAlignment.LEFT);

    emptyRowStyle = workbook.createCellStyle();
    emptyRowStyle.setFillForegroundColor(whiteColor);
    emptyRowStyle.setFont(boldFont);
    emptyRowStyle.setAlignment(HorizontalAlignment.LEFT);
  }

  /**
   * Lays out the report sheet from top to bottom: metadata, three blank rows, column attribute
   * headings and their property captions, one header row per column level (plus property rows),
   * then one row per data row with member labels, property values and value cells. Columns are
   * sized at the end. cellIndex is the write column and rowIndex the write row; both are advanced
   * by hand, so skipped entries must still move the column along to keep later cells aligned.
   */
  private void writePivotTable() throws IOException, OlapException {

    writeMetadata();

    // Leave blank lines before the pivot table.
    rowIndex += 3;

    // Column attribute headers
    int cellIndex = 0;
    int memberCount = 0;
    // Both counts come from the superclass and bound the loops over columnAxes and rowAxes below.
    int cols = dataColumnCount();
    int rows = dataRowCount();

    // For each column attribute that is not the measures hierarchy, the attribute name is written
    // across the data columns, starting after the row label columns, followed by one row per
    // property caption. Example: with 2 row label columns and 5 data columns, the heading covers
    // columns 2 to 6.
    for (int x = 0; x < columnAttributeCount; x++) {
      if (isSimpleGrid()) {
        break;
      }
      cellIndex = 0;
      ReportLevel level = (ReportLevel) grid.getColumnHeaders().get(x);
      if (!level.getHierarchy().isMeasures()) {
        currentRow = getOrCreateRow(reportSheet, rowIndex);

        cellIndex = rowLabelCount;
        writeMergedCell(currentRow, rowIndex, rowIndex, cellIndex, cellIndex
            + cols - 1, getAttributeLabel(level.getName(), false),
            filterCellStyle, false);

        rowIndex++;

        List<Property> props = getCellProperties(level);
        for (Property prop : props) {
          currentRow = getOrCreateRow(reportSheet, rowIndex);
          writeMergedCell(currentRow, rowIndex, rowIndex, cellIndex, cellIndex
              + cols - 1, prop.getCaption(), pivotCellStyle, false);

          rowIndex++;
        }
      }
    }

    // With no column attributes but a row axis, the row attribute headings and their property
    // captions go side by side on one row starting at column 0. cellIndex is still 0 here because
    // the loop above did not run.
    if (columnAttributeCount == 0 && grid.getAxisCount() > 1) {
      for (int x = 0; x < rowAttributeCount; x++) {
        ReportLevel level = (ReportLevel) grid.getRowHeaders().get(x);

        currentRow = getOrCreateRow(reportSheet, rowIndex);
        writeTextCell(currentRow, cellIndex,
            getAttributeLabel(level.getName(), false), filterCellStyle);
        cellIndex++;

        List<Property> props = getCellProperties(level);
        for (Property prop : props) {
          writeTextCell(currentRow, cellIndex, prop.getCaption(), pivotCellStyle);
          cellIndex++;
        }
      }

      // The row is advanced only when there was something to write, so a grid without row
      // attributes gets no empty heading row.
      if (rowAttributeCount > 0) {
        rowIndex++;
      }
    }

    // One header row per column level. On the last level, the row attribute headings are written
    // at the left of the same row, so they line up directly above the row labels of the body.
    for (int x = 0; x < columnAttributeCount; x++) {
      cellIndex = rowLabelCount;
      currentRow = getOrCreateRow(reportSheet, rowIndex);
      if (grid.getAxisCount() > 1) {
        if (x == columnAttributeCount - 1) {
          cellIndex = 0;
          for (int i = 0; i < rowAttributeCount; i++) {
            ReportLevel level = (ReportLevel) grid.getRowHeaders().get(i);

            writeTextCell(currentRow, cellIndex,
                getAttributeLabel(level.getName(), false), filterCellStyle);
            cellIndex++;

            List<Property> props = getCellProperties(level);

            for (Property prop : props) {
              writeTextCell(currentRow, cellIndex, prop.getCaption(),
                  pivotCellStyle);
              cellIndex++;
            }
          }
        }
      }

      // In this loop getDimensionOrdinal gives the column span and getLevelOrdinal the row span of
      // a header cell. A null axis entry is skipped before cellIndex moves, while an entry with a
      // -1 span is skipped after it has moved.
      for (int y = 0; y < cols; y++) {
        if (isSimpleGrid()) {
          break;
        }
        QueryResultInfo result = this.columnAxes[y];
        if (result == null) {
          continue;
        }
        // resolveSpanIndex maps level x to the member index inside this column entry that the
        // spans and label are read from.
        memberCount = resolveSpanIndex(result, x);
        int width2 = result.getDimensionOrdinal(memberCount);
        int width = result.getLevelOrdinal(memberCount);

        // Aggregate columns replace the row span with columnHeaderWidth.
        if (result.hasAggType()) {
          width = columnHeaderWidth(memberCount);
        }

        if (y != 0) {
          cellIndex++;
        }
        if (width == -1 || width2 == -1) {
          continue;
        }

        CellStyle style = null;

        // Measures take rowHeaderStyle, aggregate columns the bold header style, and plain members
        // dataCellStyle.
        if (result.isMeasureAt(memberCount)) {
          style = rowHeaderStyle;
        } else if (result.isAggregateOnly()) {
          style = boldHeaderStyle;
        } else if (result.hasAggType()) {
          style = boldHeaderStyle;
        } else {
          style = dataCellStyle;
        }

        String mem = getMemberLabel(result, memberCount, grid
            .getColumnHeaders());
        // A row span of 0 is raised to 1; otherwise the region's last row would fall one above its
        // first row.
        if (width == 0) {
          width = 1;
        }

        // Aggregate labels go only in the region's first cell, while member labels are repeated in
        // every covered cell.
        writeMergedCell(currentRow, rowIndex, rowIndex + width - 1, cellIndex,
            cellIndex + width2 - 1, mem, style, result.isAggregateOnly()
                || result.hasAggType());
      }

      // Only one row is consumed per level, whatever the row span of the headers just written.
      rowIndex++;
      ReportLevel level = (ReportLevel) grid.getColumnHeaders().get(x);
      // Property values of the level's members follow on one row per property, placed with the
      // same spans as the member headers; aggregate columns get no property values.
      List<Property> props = getCellProperties(level);
      for (Property prop : props) {
        cellIndex = rowLabelCount;
        currentRow = getOrCreateRow(reportSheet, rowIndex);
        for (int y = 0; y < cols; y++) {
          QueryResultInfo result = this.columnAxes[y];
          if (result == null) {
            continue;
          }
          memberCount = resolveSpanIndex(result, x);
          int width2 = result.getDimensionOrdinal(memberCount);
          int width = result.getLevelOrdinal(memberCount);

          if (y != 0) {
            cellIndex++;
          }
          if ((width == -1) || (width2 == -1)) {
            continue;
          }

          if (result.hasAggType()) {
            continue;
          }

          // nullValueText is the text shown when the member has no value for the property.
          String mem = ReportUtil.getFormattedProperty(result.getMembers()[memberCount],
                  prop, this.nullValueText);

          writeMergedCell(currentRow, rowIndex, rowIndex + width - 1,
              cellIndex, cellIndex + width2 - 1, mem, dataCellStyle, false);
        }

        rowIndex++;
      }
    }

    int row = 0;
    int col = 0;
    // With a row axis, each data row begins with its member labels and property values, followed
    // by the value cells. In this loop getLevelOrdinal is the column span and getDimensionOrdinal
    // the row span, the reverse of the column header loop.
    if (grid.getAxisCount() > 1) {
      for (row = 0; row < rows; row++) {
        QueryResultInfo rowAxis = this.rowAxes[row];
        cellIndex = 0;
        currentRow = getOrCreateRow(reportSheet, rowIndex);
        for (int i = 0; i < rowAttributeCount; i++) {
          ReportLevel level = (ReportLevel) grid.getRowHeaders().get(i);
          List<Property> props = getCellProperties(level);
          memberCount = rowAxis.getLevelOrdinal(i);
          int height = rowAxis.getDimensionOrdinal(i);
          // A -1 span means no label at this position; the column still advances by one for the
          // label and one per property so later cells stay aligned.
          if ((memberCount == -1) || (height == -1)) {
            cellIndex++;
            for (Iterator it = props.iterator(); it.hasNext();) {
              it.next();
              cellIndex++;
            }

            continue;
          }

          CellStyle style = null;

          if (rowAxis.isAggregateOnly()) {
            style = this.boldLabelStyle;
          } else if (rowAxis.hasAggType()) {
            style = this.boldLabelStyle;
          } else {
            style = columnHeaderStyle;
          }

          // For aggregate rows the column span becomes rowHeaderWidth(i), so a total label can
          // cover several row label columns.
          if (rowAxis.hasAggType()) {
            memberCount = rowHeaderWidth(i);
          }

          String mem = getMemberLabel(rowAxis, i, grid.getRowHeaders());

          writeMergedCell(currentRow, rowIndex, rowIndex + height - 1,
              cellIndex, cellIndex + memberCount - 1, mem, style, rowAxis
                  .hasAggType()
                  || rowAxis.isAggregateOnly());

          cellIndex++;
          // Aggregate rows carry no member properties, and a null member has none to print, so
          // both skip the property columns.
          if (rowAxis.hasAggType()) {
            continue;
          }
          Member member = rowAxis.getMembers()[i];
          if (member == null) {
            continue;
          }

          for (Iterator it = props.iterator(); it.hasNext();) {
            Property prop = (Property) it.next();
            mem = ReportUtil.getFormattedProperty(member, prop, this.nullValueText);

            writeMergedCell(currentRow, rowIndex, rowIndex + height - 1,
                cellIndex, cellIndex + memberCount - 1, mem, dataCellStyle,
                false);

            cellIndex++;
          }
        }

        // Value cells always start right after the row label columns, whatever cellIndex the label
        // loop ended on.
        cellIndex = rowLabelCount;
        currentRow = getOrCreateRow(reportSheet, rowIndex);
        for (col = 0; col < cols; col++) {
          if (isSimpleGrid()) {
            break;
          }

          currentCell = currentRow.createCell(cellIndex);

          // The last data column gets the right-edge styles, and the first column of an aggregate
          // row gets the left-edge total style; other cells use the regular style.
          if (col == cols - 1) {
            this.currentCell
                .setCellStyle(getCellStyle(
                    this.columnAxes[col], this.rowAxes[row], false, true));

          } else if ((col == 0)
              && (this.rowAxes[row].hasAggType() || this.rowAxes[row]
                  .isAggregateOnly())) {
            this.currentCell.setCellStyle(getCellStyle(this.columnAxes[col],
                this.rowAxes[row], true, false));
          } else {
            this.currentCell.setCellStyle(getCellStyle(this.columnAxes[col],
                this.rowAxes[row], false, false));
          }

          writeValueCell(currentCell, this.columnAxes[col], this.rowAxes[row]);
          cellIndex++;
        }

        rowIndex++;
      }
    } else {
      // Without a row axis, a single row of values is written starting at column 0, with null
      // passed for the row.
      int i = 0;
      col = 0;

      row = 0;

      currentRow = getOrCreateRow(reportSheet, rowIndex);

      for (col = 0; col < cols; col++) {
        if (isSimpleGrid()) {
          break;
        }

        currentCell = currentRow.createCell(i);
        if (col == cols - 1) {
          currentCell
              .setCellStyle(getCellStyle(this.columnAxes[col], null, false, true));
        } else {
          currentCell.setCellStyle(getCellStyle(this.columnAxes[col], null,
              false, false));
        }

        writeValueCell(currentCell, this.columnAxes[col], null);

        i++;
      }

      rowIndex++;
    }

    // Computed widths are multiplied by 50 into POI's unit of 1/256 character; a width of 100
    // becomes 5000. Columns beyond the computed array get a fixed 5100.
    float[] widths = computeColumnWidths();
    for (int i = 0; i < totalColumnCount; i++) {
      if (i < widths.length) {
        double width = widths[i] * 50F;

        this.reportSheet.setColumnWidth(i, (int) width);
      } else {
        this.reportSheet.setColumnWidth(i, 1700 * 3);
      }
    }
  }

  /**
   * Chooses the style for a value cell. Cells without a measure share one of two fixed styles and
   * carry no number format. Cells with a measure get a style carrying the measure's format string
   * and the chosen fill. It is cached under a key built from the measure's unique name, the
   * format, both flags, the column and row aggregate flags (false when row is null) and the
   * background colour, so each distinct combination creates one style instead of one per cell.
   */
  private CellStyle getCellStyle(QueryResultInfo col, QueryResultInfo row,
      boolean indent, boolean panelSum) {

    Measure meas = getMeasureForCell(col);
    XSSFCellStyle style = null;

    if (meas == null) {
      if (panelSum) {
        style = plainValueStyle;
      } else {
        style = totalValueStyle;
      }
    } else {

      // The returned text is discarded here; only the format string and colour below are used.
      this.getFormattedValue(col, row);

      String fmt = this.getFormatString(col, row);

      StringBuilder cacheKey = new StringBuilder();
      cacheKey.append(col.getMeasure().getUniqueName()).append(fmt).append(
          indent).append(panelSum).append(col.hasAggType()).append(
          col.isAggregateOnly()).append(
          row != null ? row.hasAggType() : false).append(
          row != null ? row.isAggregateOnly() : false);

      // The background colour is part of the key, so coloured and uncoloured cells of the same
      // measure never share a cached style.
      String bg = this.getCellColor(col, row);

      if (bg != null) {
        cacheKey.append(bg);
      }

      style = this.styleCache.get(cacheKey.toString());

      if (style == null) {
        // Branch order sets precedence: indent wins over panelSum, and in each branch row
        // aggregation is checked before column aggregation.
        if (indent) {
          style = cloneStyleWithFormat(grandTotalLeftStyle, fmt);
        } else if (panelSum) {
          if (row != null && (row.hasAggType() || row.isAggregateOnly())) {
            style = cloneStyleWithFormat(grandTotalRightStyle, fmt);
          } else if (col.isAggregateOnly()) {
            style = cloneStyleWithFormat(subtotalStyle, fmt);
          } else if (col.hasAggType()) {
            style = cloneStyleWithFormat(grandTotalRightStyle, fmt);
          } else {
            style = cloneStyleWithFormat(plainValueStyle, fmt);
          }
        } else {
          // Regular cells get top and bottom borders only, with a fill that shows whether the row
          // total, column subtotal, column total or plain case applies.
          if (row != null && row.hasAggType()) {
            style = (XSSFCellStyle) workbook.createCellStyle();
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            style.setBottomBorderColor(borderColor);
            style.setTopBorderColor(borderColor);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderTop(BorderStyle.THIN);
            style.setFont(boldFont);
            style.setFillForegroundColor(grayColor);
            style.setAlignment(HorizontalAlignment.RIGHT);
            style.setDataFormat(this.dataFormat.getFormat(fmt));
          } else if (col.isAggregateOnly()) {
            style = (XSSFCellStyle) workbook.createCellStyle();
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            style.setBottomBorderColor(borderColor);
            style.setTopBorderColor(borderColor);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderTop(BorderStyle.THIN);
            style.setFont(boldFont);
            style.setFillForegroundColor(darkGrayColor);
            style.setAlignment(HorizontalAlignment.RIGHT);
            style.setDataFormat(this.dataFormat.getFormat(fmt));
          } else if (col.hasAggType()) {
            style = (XSSFCellStyle) workbook.createCellStyle();
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            style.setBottomBorderColor(borderColor);
            style.setTopBorderColor(borderColor);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderTop(BorderStyle.THIN);
            style.setFont(boldFont);
            style.setFillForegroundColor(grayColor);
            style.setAlignment(HorizontalAlignment.RIGHT);
            style.setDataFormat(this.dataFormat.getFormat(fmt));
          } else {
            style = (XSSFCellStyle) workbook.createCellStyle();
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            style.setBottomBorderColor(borderColor);
            style.setTopBorderColor(borderColor);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderTop(BorderStyle.THIN);
            style.setFont(normalFont);
            style.setFillForegroundColor(whiteColor);
            style.setAlignment(HorizontalAlignment.RIGHT);
            style.setDataFormat(this.dataFormat.getFormat(fmt));
          }

        }
        // A cell colour is applied last, so it overrides whatever fill the branch above chose.
        if (bg != null) {
          style.setFillForegroundColor(new XSSFColor(ChartSettings
              .parseColor(bg)));
        }

        this.styleCache.put(cacheKey.toString(), style);
      }
    }

    return style;
  }

  /**
   * getFormat returns the index of the format string in the workbook, registering the string when
   * it is not yet known; the copy then carries that format while the shared base style is left as
   * it was.
   */
  private XSSFCellStyle cloneStyleWithFormat(XSSFCellStyle style, String fmt) {
    short format = this.dataFormat.getFormat(fmt);
    XSSFCellStyle newStyle = (XSSFCellStyle) style.clone();
    newStyle.setDataFormat(format);

    return newStyle;
  }

  /**
   * Writes one value. The cell becomes text when the measure's help asks for the formatted value
   * or when there is no finite number. Otherwise the raw double is stored so that Excel can
   * calculate with it and show it through the cell style's number format. An icon picture is then
   * anchored on the cell when excelIconPath returns a path.
   */
  private void writeValueCell(Cell c, QueryResultInfo x, QueryResultInfo y) {
    Number number = getNumericValue(x, y, false);
    String value = getFormattedValue(x, y);

    Double ds = null;

    if (number != null) {
      ds = number.doubleValue();
    }

    boolean shouldWriteNumeric = false;
    Measure measure = getMeasureForCell(x);
    FormatShortcutEnum fse = reportDef.getFormatShortcut(measure);
    // Formatted text is only possible for VALUE-type measures whose formula is not a measure
    // reference; every other measure writes the raw number when one exists.
    if ((measure != null)
        && (measure.getMeasureTypeEnum() == MeasureTypeEnum.VALUE)
        && !MDXParseUtil.isMeasureRef(measure.getFormula())) {
      shouldWriteNumeric = this.helpGenerator.getMeasureHelp(reportDef
          .getCube(), measure.getFormula()).isShowFormattedValue();
    }

    if (shouldWriteNumeric || ds == null || ds.isInfinite() || ds.isNaN()) {
      RichTextString richVal = null;
      // A missing formatted value becomes an empty string, so the cell is still a text cell.
      if (value != null) {
        richVal = creationHelper.createRichTextString(value);
      } else {
        richVal = creationHelper.createRichTextString("");
      }

      c.setCellValue(richVal);
    } else {
      double value1 = ds.doubleValue();
      c.setCellValue(value1);
    }

    String icon = excelIconPath(x, y, fse);

    if (icon != null) {
      // Each icon path's bytes are loaded and added once; later cells reuse the stored picture
      // index.
      Integer pictId = pictureIds.get(icon);
      if (pictId == null) {
        byte[] imageBytes = loadResource(icon);
        int id = this.workbook.addPicture(imageBytes,
            Workbook.PICTURE_TYPE_JPEG);
        pictureIds.put(icon, id);
        pictId = id;
      }

      ClientAnchor anchor = creationHelper.createClientAnchor();
      // MOVE_AND_RESIZE lets the icon move and stretch with its cell when rows or columns change
      // size.
      anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
      anchor.setCol1(c.getColumnIndex());
      anchor.setRow1(c.getRowIndex());

      Drawing drawing = this.reportSheet.createDrawingPatriarch();
      Picture pict = drawing.createPicture(anchor, pictId);

      pict.resize(Double.MAX_VALUE);
    }
  }

  /**
   * Returns the existing row when there is one, because POI's createRow for an index already in
   * use would replace the row and lose cells written there earlier. This lets several passes fill
   * different columns of the same row.
   */
  private Row getOrCreateRow(Sheet sheet, int rowIndex2) {
    Row rec = sheet.getRow(rowIndex2);
    if (rec == null) {
      rec = sheet.createRow(rowIndex2);
    }
    return rec;
  }

  /**
   * Copies the report's page setup onto a sheet's print setup. Paper sizes not listed in the
   * switch keep POI's default, and orientation is set explicitly in both directions. Scale and
   * fit-to-page counts are always copied, while automatic page breaks are turned on only for PAGE
   * scaling.
   */
  private void applyPrintSetup(Sheet sheet) {
    PrintSetup printSetup = sheet.getPrintSetup();
    PageSetup pageSetup = this.reportDef.getPageSetup();

    switch (pageSetup.getExcelPageSize()) {
    case A_4:
      printSetup.setPaperSize(PrintSetup.A4_PAPERSIZE);
      break;
    case A_5:
      printSetup.setPaperSize(PrintSetup.A5_PAPERSIZE);
      break;
    case ENVELOPE_10:
      printSetup.setPaperSize(PrintSetup.ENVELOPE_10_PAPERSIZE);
      break;
    case ENVELOPE_CS:
      printSetup.setPaperSize(PrintSetup.ENVELOPE_CS_PAPERSIZE);
      break;
    case ENVELOPE_DL:
      printSetup.setPaperSize(PrintSetup.ENVELOPE_DL_PAPERSIZE);
      break;
    case ENVELOPE_MONARCH:
      printSetup.setPaperSize(PrintSetup.ENVELOPE_MONARCH_PAPERSIZE);
      break;
    case EXECUTIVE:
      printSetup.setPaperSize(PrintSetup.EXECUTIVE_PAPERSIZE);
      break;
    case LEGAL:
      printSetup.setPaperSize(PrintSetup.LEGAL_PAPERSIZE);
      break;
    case LETTER:
      printSetup.setPaperSize(PrintSetup.LETTER_PAPERSIZE);
      break;
    default:
      break;
    }

    if (pageSetup.getExcelOrientation() == OrientationEnum.LANDSCAPE) {
      printSetup.setLandscape(true);
    } else {
      printSetup.setLandscape(false);
    }
    // getPrintSetup returns the same object as printSetup above, so the scale lands in the same
    // settings.
    sheet.getPrintSetup().setScale(
        pageSetup.getExcelScalingPercent().shortValue());
    printSetup.setFitHeight(pageSetup.getExcelScalingPageTall().shortValue());
    printSetup.setFitWidth(pageSetup.getExcelScalingPageWide().shortValue());

    if (pageSetup.getExcelScalingType() == ScalingEnum.PAGE) {
      sheet.setAutobreaks(true);
    }
  }
}
