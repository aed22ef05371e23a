/*
 * Builds an .xls workbook with Apache POI HSSF from a pivot query result and writes it to the
 * given stream. render creates the Report sheet and builds every font and base style once. It then
 * writes either a single message cell (no data, or too many columns or rows) or the full pivot
 * table: a header block, column header rows, and one row per row-axis position holding numeric or
 * text cells. For chart reports it embeds a PNG on a Chart sheet, and on every path except the
 * no-data one it adds a Report_Information sheet describing filters, report details and the fields
 * used. The fields currentRow, currentCell and currentRowIndex act as a write cursor shared by the
 * helpers, and the style caches let cells with the same key share one workbook style.
 */
package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;
import com.calrodor.analyzer.service.ChartSettings;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.service.impl.FormatPresets;
import com.calrodor.analyzer.report.CellContext;
import com.calrodor.analyzer.report.LevelSortInfo;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportResult;
import com.calrodor.analyzer.util.HtmlEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import mondrian.olap.Cell;
import mondrian.olap.Member;
import mondrian.olap.Property;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Reuses the inherited pivot layout state (column and row axis cell arrays, header row and column
 * counts, labels, filter and about lists) but emits HSSF cells instead of markup. Every sheet is
 * added to the one workbook made in the constructor, so each instance yields a single export.
 */
public class ExcelReportRenderer extends PivotTableHtmlRenderer {
  /**
   * Created in the constructor; every sheet, font, style, data format and picture below belongs to
   * this workbook.
   */
  private HSSFWorkbook workbook;
  /**
   * Pixel size handed to ChartSettings for the chart image; the picture's on-sheet size comes from
   * its anchor, not from these values.
   */
  private static final int CHART_WIDTH = 900;
  private static final int CHART_HEIGHT = 550;
  /**
   * Upper bound on the total column count; at 256 or more columns the table is replaced by a
   * message, matching the 256-column limit of the .xls format.
   */
  private static final int MAX_COLUMNS = 256;


  /**
   * Fixed width given to column 0 whenever a cell there is written with auto-resize;
   * setColumnWidth takes units of 1/256 of a character width.
   */
  private static final int COLUMN_WIDTH_PX = 5100;
  private static final int MAX_COLUMN_WIDTH = 10000;
  private static final int MIN_COLUMN_WIDTH = 4000;

  /**
   * Main sheet holding the header block and the pivot table, or the single message cell when there
   * is nothing to show.
   */
  private HSSFSheet reportSheet;
  private HSSFSheet reportInfoSheet;
  /**
   * Only created when a chart image file was produced, so it stays null for table reports.
   */
  private HSSFSheet chartSheet;
  /**
   * Write cursor shared by the helpers; each helper re-fetches the row it needs, so its value on
   * entry does not matter.
   */
  private HSSFRow currentRow;
  private HSSFCell currentCell;

  /**
   * Temporary image written by ChartImageWriter; its bytes are copied into the workbook and the
   * file is then deleted.
   */
  private File chartImageFile;

  private HSSFFont bodyFont;
  private HSSFFont smallFont;
  private HSSFFont smallBoldFont;
  private HSSFFont headingFont;
  private HSSFFont titleFont;
  private HSSFFont boldFont;

  /**
   * Shared base styles built in createStyles. An HSSF style is shared by every cell that uses it,
   * so these are never changed after creation; formattedStyle clones one when a number format must
   * be added.
   */
  private HSSFCellStyle headerCellStyle;
  private HSSFCellStyle propertyCellStyle;
  private HSSFCellStyle measureHeaderStyle;
  private HSSFCellStyle dataCellStyle;
  private HSSFCellStyle numericCellStyle;
  private HSSFCellStyle bottomAlignedStyle;
  private HSSFCellStyle totalCellStyle;
  private HSSFCellStyle rightBorderTotalStyle;
  private HSSFCellStyle rightBorderMeasureStyle;
  private HSSFCellStyle rightBorderBottomStyle;
  private HSSFCellStyle centeredBoldStyle;
  private HSSFCellStyle centeredMeasureStyle;
  private HSSFCellStyle noDataStyle;

  /**
   * Styles without borders used for the header block and the information sheet.
   */
  private HSSFCellStyle labelStyle;
  private HSSFCellStyle valueStyle;
  private HSSFCellStyle smallValueStyle;
  private HSSFCellStyle sectionStyle;
  private HSSFCellStyle chartTitleStyle;
  private HSSFCellStyle infoValueStyle;
  private HSSFCellStyle boldLabelStyle;

  /**
   * Next free row on the Report sheet; writeReportHeader resets it to 2 and writeDataTable
   * advances it as rows are filled.
   */
  private int currentRowIndex = 2;

  /**
   * Turns format strings into workbook format indices in getCellStyle; the same string always
   * yields the same index.
   */
  private HSSFDataFormat dataFormat;

  /**
   * The four caches below are keyed by measure unique name, with the default cache adding a style
   * suffix, so all cells of one measure in one branch share a single style.
   */
  private Map<String, HSSFCellStyle> defaultStyleCache;
  private Map<String, HSSFCellStyle> memberStyleCache;
  private Map<String, HSSFCellStyle> measureStyleCache;
  private Map<String, HSSFCellStyle> calculatedStyleCache;
  /**
   * Keyed by base style index and format index, so each base style is cloned at most once per
   * number format.
   */
  private Map<String, HSSFCellStyle> edgeStyleCache = new HashMap<String, HSSFCellStyle>();
  /**
   * Constants for widthToPixels and pixelsToWidth, which turn a text length into a column width.
   */
  private static final double CHAR_WIDTH_FACTOR = 7.5;
  private static final double CELL_PADDING_PIXELS = 5.0;
  private static final double COLUMN_MARGIN_PIXELS = 5.0;
  private static final double HALF_PIXEL = 0.5;
  private static final double BASE_WIDTH_PIXELS = 182.0;
  private static final double WIDTH_UNITS_PER_CHAR = 256.0;

  /**
   * Creates the workbook, its data format helper and empty style caches; sheets and styles are
   * made later in render.
   */
  public ExcelReportRenderer(ReportResult reportResult,
      AnalysisAreaManager analysisAreaMgr) {
    super(reportResult, analysisAreaMgr);
    workbook = new HSSFWorkbook();
    dataFormat = workbook.createDataFormat();
    defaultStyleCache = new HashMap<String, HSSFCellStyle>();
    memberStyleCache = new HashMap<String, HSSFCellStyle>();
    measureStyleCache = new HashMap<String, HSSFCellStyle>();
    calculatedStyleCache = new HashMap<String, HSSFCellStyle>();
  }

  @Override
  @SneakyThrows
  public void render(OutputStream out) {
    // The Report sheet is created first on every path so the message writers and the table writer
    // all have a target.
    reportSheet = workbook.createSheet("Report");
    reportSheet.setDisplayGridlines(false);
    // Must run before any writeCell call, because the style fields are null until here.
    createStyles();

    // writeNoDataSheet writes the workbook itself, so returning here skips the chart, the
    // information sheet and finishRender.
    if (reportResult.isEmptyResult()) {
      writeNoDataSheet(out);
      return;
    } else {
      int cc = getTotalColumnCount();
      int rc = getTotalRowCount();
      // Example: with maxExportRows at 65536, a result of 300 columns or 65536 rows gets the
      // message; 255 columns and 65535 rows still get the table.
      if ((cc >= MAX_COLUMNS) || (rc >= maxExportRows)) {
        writeTooLargeSheet(out, reportDefinition);
      } else {
        writeDataTable();
      }
    }


    // Chart reports get an image besides the table; any failure while drawing is logged and
    // rethrown unchecked, ending the render before anything is written.
    if (reportDefinition.getReportTypeEnum() == ReportTypeEnum.CHART) {
      try {
        ChartSettings cs = new ChartSettings(CHART_WIDTH, CHART_HEIGHT, this.reportDefinition.getChartType(), this.reportDefinition.getChartOptions());
        ChartImageWriter chartImageWriter = new ChartImageWriter(this.reportResult, this.helpService, cs);
        // The writer receives a throwaway PrintWriter; only the returned image file is used here.
        chartImageFile = chartImageWriter.writeChartImage(new PrintWriter(new StringWriter()));
      } catch (Exception e) {
        log.error(e.toString(), e);
        throw new RuntimeException(e);
      }
    }


    // Also skips this block when the report is not a chart, since chartImageFile then stays null.
    if (chartImageFile != null) {
      chartSheet = this.workbook.createSheet("Chart");

      // Merges row 1, columns 3 to 16, so the centred title spans roughly the width the image
      // covers below it.
      chartSheet.addMergedRegion(new CellRangeAddress(1, 1, 3, 16));
      HSSFRow titleRow = getOrCreateRow(chartSheet, 1);

      currentCell = titleRow.createCell(3);
      currentCell.setCellType(1);
      currentCell.setCellStyle(this.chartTitleStyle);
      HSSFRichTextString txt = new HSSFRichTextString(this.reportDefinition.getTitle());
      currentCell.setCellValue(txt);

      ByteArrayOutputStream bos = null;
      try {
        bos = new ByteArrayOutputStream();
        // Reads the temp file and re-encodes it as PNG into memory, because addPicture needs the
        // raw bytes.
        ImageIO.write(ImageIO.read(this.chartImageFile), "png", bos);
        HSSFClientAnchor anchor = new HSSFClientAnchor();
        anchor.setAnchorType((short) 2);
        HSSFPatriarch drawing = this.chartSheet.createDrawingPatriarch();
        // The first anchor is a placeholder; the real corners are set on the picture's anchor just
        // below.
        HSSFPicture picture = drawing.createPicture(anchor, this.workbook.addPicture(bos.toByteArray(), 6));

        // place the chart image over columns 3-17, rows 4-36
        HSSFClientAnchor anchor2 = (HSSFClientAnchor) picture.getAnchor();
        anchor2.setAnchorType((short) 2);
        anchor2.setCol2((short) 17);
        anchor2.setRow2(36);
        anchor2.setCol1((short) 3);
        anchor2.setRow1(4);
        picture.setAnchor(anchor2);

        this.chartSheet.setDisplayGridlines(false);

        // A failed delete only logs a warning, so the export still succeeds and the temp file is
        // left behind.
        if (!this.chartImageFile.delete()) {
          log.warn("Unable to delete temp chart file: " + chartImageFile.getAbsolutePath());
        }
      } finally {
        if (bos != null) {
          bos.close();
        }
      }
    }

    // Created last so the sheet order is Report, Chart (when present), Report_Information.
    reportInfoSheet = this.workbook.createSheet("Report_Information");
    writeReportInfoSheet();

    // The whole workbook is serialised here, after every sheet is complete; nothing is written to
    // the stream before this point on the table path.
    workbook.write(out);
    finishRender();

  }

  /**
   * Fills the information sheet from the top: a filter summary, an about-report block, then a
   * fields section giving each column attribute, row attribute and visible measure its label,
   * optional formula and description. A local rowIndex tracks the next free row, and currentRow is
   * re-fetched for each row written.
   */
  private void writeReportInfoSheet() {
    int rowIndex = 0;
    reportInfoSheet.setDisplayGridlines(false);
    HSSFRow row = getOrCreateRow(reportInfoSheet, rowIndex);

    currentRow = row;
    writeCell(currentRow, 0, localizationService.getString("RendererFilterSummary"), this.sectionStyle, false);
    rowIndex++;




    // The first filter goes on the same row as the "filters used" label in column 1, and each
    // later filter goes one row lower.
    List<String> filterList = getFilterList();
    row = getOrCreateRow(reportInfoSheet, rowIndex);
    currentRow = row;
    currentCell = currentRow.createCell(0);
    writeCell(currentRow, 0, localizationService.getString("RendererFiltersUsed"), this.labelStyle, false);

    // With an empty list only the label is written and rowIndex does not move for filters.
    for (String fnv : filterList) {
      currentCell = currentRow.createCell(1);
      currentCell.setCellType(1);
      currentCell.setCellStyle(this.smallValueStyle);
      HSSFRichTextString txt = new HSSFRichTextString(fnv);
      currentCell.setCellValue(txt);
      rowIndex++;
      row = getOrCreateRow(reportInfoSheet, rowIndex);
      currentRow = row;
    }

    // Skips one blank row before the next section heading.
    rowIndex++;
    row = getOrCreateRow(reportInfoSheet, rowIndex);
    currentRow = row;
    writeCell(currentRow, 0, localizationService.getString("RendererAboutReport"), this.sectionStyle, false);
    rowIndex++;

    // Each pair puts the name in column 0 and, only when non-null, the value in column 1 of the
    // same row.
    List<NameValuePair> reportDetails = getAboutList();

    for (NameValuePair nvpair : reportDetails) {
      row = getOrCreateRow(reportInfoSheet, rowIndex);
      currentRow = row;
      writeCell(currentRow, 0, nvpair.name, this.labelStyle, false);
      if (nvpair.value != null) {
        row = getOrCreateRow(reportInfoSheet, rowIndex);
        currentRow = row;
        writeCell(currentRow, 1, nvpair.value, this.valueStyle, false);
      }
      rowIndex++;
    }


    // Blank row, then the heading for the list of fields.
    rowIndex++;
    row = getOrCreateRow(reportInfoSheet, rowIndex);
    currentRow = row;
    writeCell(currentRow, 0, localizationService.getString("RendererFieldsUsed"), this.sectionStyle, false);
    rowIndex++;


    // Each attribute reserves four rows: label, formula, description and a spacer, whether or not
    // any help text was found.
    for (Attribute c : reportDefinition.getColumnAttributes()) {
      writeAttributeInfo(reportDefinition, c, rowIndex);
      rowIndex += 4;
    }

    for (Attribute r : reportDefinition.getRowAttributes()) {
      writeAttributeInfo(reportDefinition, r, rowIndex);
      rowIndex += 4;
    }


    String description = null;
    String nameFormula = null;
    for (Measure m : reportDefinition.getVisibleMeasures()) {
      // Only VALUE measures show a formula row; for other types the null makes writeFieldInfo use
      // three rows instead of four.
      nameFormula = (m.getMeasureTypeEnum() == MeasureTypeEnum.VALUE) ? getMeasureFormula(m) : null;
      description = getMeasureDescription(m);
      // Advances by the count writeFieldInfo returns, so measure blocks sit flush whatever their
      // height.
      rowIndex += writeFieldInfo(getMeasureLabel(m), nameFormula, description, rowIndex);
    }


    // Sized after all text is in place; doing it earlier would size the columns to partial
    // content.
    reportInfoSheet.autoSizeColumn(0);
    reportInfoSheet.autoSizeColumn(1);

  }

  /**
   * Looks up help text for the attribute and writes its field block at rowIndex; the caller always
   * advances by four rows.
   */
  private void writeAttributeInfo(ReportDefinition reportDefinition, Attribute attribute, int rowIndex) {
    AttributeHelp help = this.helpService.getAttributeHelp(this.reportResult.getReportDefinition(), reportDefinition.getCube(), attribute.getFormula());
    String description = null;

    // With no help entry nothing is written, so the attribute's four reserved rows stay blank.
    if (help != null) {
      description = help.getPresentationFieldHelp().getDisplayDescription();
      writeFieldInfo(formatLabel(attribute.getFormula(), false), formatLabel(attribute.getFormula(), true), description, rowIndex);
    }

  }

  /**
   * Writes a label row, an optional original-name row with the formula, and a description row,
   * returning the rows used plus one spacer.
   */
  private int writeFieldInfo(String label, String nameFormula, String description, int rowIndex) {
    // Starts at two for the label row and the spacer row; each later increment adds the formula
    // row or the description row.
    int count = 2;
    currentRow = getOrCreateRow(reportInfoSheet, rowIndex);
    writeCell(currentRow, 0, label, this.infoValueStyle, false);

    // Example: with a formula the rows used are label, formula and description, and count ends at
    // 4; without one it ends at 3.
    if (nameFormula != null) {
      count++;
      rowIndex++;
      currentRow = getOrCreateRow(reportInfoSheet, rowIndex);
      writeCell(currentRow, 0, ((localizationService.getString("dlgEditColumnOrigName") + ":")), this.labelStyle, false);

      writeCell(currentRow, 1, nameFormula, this.valueStyle, false);

    }

    rowIndex++;
    count++;
    currentRow = getOrCreateRow(reportInfoSheet, rowIndex);

    writeCell(currentRow, 0, localizationService.getString("RendererDescription"), this.labelStyle, false);

    // A missing description is shown as the fixed English text "No description" instead of a
    // localized string.
    writeCell(currentRow, 1, ((description == null) ? "No description" : description), this.valueStyle, false);

    // The caller adds this to its row index, so the next block begins after a blank spacer row.
    return count;

  }

  /**
   * Puts one localized warning at row 5, column 0, merges it over rows 5–15 and columns 0–15 so it
   * shows as a large block, and writes the workbook to the stream at once.
   */
  private void writeNoDataSheet(OutputStream out) throws IOException {
    HSSFRow row = getOrCreateRow(reportSheet, 5);
    reportSheet.setDisplayGridlines(false);
    writeCell(row, 0, localizationService.getString("RendererNoDataWarning"), this.noDataStyle, false);
    reportSheet.addMergedRegion(new CellRangeAddress(5, 15, 0, 15));
    workbook.write(out);
  }

  /**
   * Writes the header block on the Report sheet from row 2: the about-report pairs, the export
   * time, the filter list, then a spacer, leaving currentRowIndex on the first free row.
   */
  private void writeReportHeader()
  {
    // Reset so the header always starts on the sheet's third row, whatever earlier writes did.
    this.currentRowIndex = 2;


    List<NameValuePair> reportDetails = getAboutList();

    for (NameValuePair nvpair : reportDetails) {
      currentRow = getOrCreateRow(reportSheet, this.currentRowIndex);
      writeCell(currentRow, 0, nvpair.name, this.labelStyle, false);
      if (nvpair.value != null) {
        writeCell(currentRow, 1, nvpair.value, this.valueStyle, false);
      }
      currentRowIndex++;
    }

    // The export time comes from the local clock at render time, formatted by the inherited
    // formatDate.
    currentRow = getOrCreateRow(reportSheet, this.currentRowIndex);
    writeCell(currentRow, 0, localizationService.getString("RendererDataExported"), this.labelStyle, false);
    writeCell(currentRow, 1, formatDate(new Date()), this.valueStyle, false);
    currentRowIndex++;

    currentRow = getOrCreateRow(reportSheet, this.currentRowIndex);
    writeCell(currentRow, 0, localizationService.getString("RendererFiltersUsed"), this.labelStyle, false);

    // The first filter shares the row of the "filters used" label, because currentRowIndex is not
    // advanced before the loop.
    List<String> filterList = getFilterList();

    for (String fnv : filterList) {
      currentRow = getOrCreateRow(reportSheet, this.currentRowIndex);
      writeCell(currentRow, 1, fnv, this.valueStyle, false);
      currentRowIndex++;
    }


    // With no filters the placeholder goes beside the label, and the label row is not counted, so
    // the blank row after it becomes the spacer.
    if (filterList == null || filterList.size() == 0) {
      writeCell(currentRow, 1, localizationService.getString("RendererNoValue"), this.valueStyle, false);
    }

    // Leaves one empty row, then writes an empty bold cell and moves past it.
    currentRowIndex++;
    currentRow = getOrCreateRow(reportSheet, this.currentRowIndex);
    writeCell(currentRow, 0, "", this.boldLabelStyle, false);

    currentRowIndex++;
  }

  /**
   * Like writeNoDataSheet, but the message is built from the column and row limits and covers rows
   * 5–20 and columns 0–20.
   */
  private void writeTooLargeSheet(OutputStream out, ReportDefinition reportDefinition) throws IOException {
    HSSFRow row = getOrCreateRow(reportSheet, 5);
    reportSheet.setDisplayGridlines(false);
    // The two limits are passed as arguments so the localized text can name them.
    writeCell(row, 0, localizationService.getString("RendererExcelTableTooBig", new String[] { String.valueOf(MAX_COLUMNS), String.valueOf(maxExportRows) }), this.noDataStyle, false);
    reportSheet.addMergedRegion(new CellRangeAddress(5, 20, 0, 20));
    workbook.write(out);
  }

  /**
   * Creates or replaces the cell at colNumber, stores the string as rich text, and may widen the
   * column. Widths always go to reportSheet, so only rows of that sheet pass true for
   * autoResizeColumn.
   */
  private void writeCell(HSSFRow row, int colNumber, String string, HSSFCellStyle style, boolean autoResizeColumn) {

    // createCell replaces any existing cell at that position, so writing a label over an earlier
    // filler cell leaves only the label.
    currentCell = row.createCell(colNumber);
    currentCell.setCellType(1);
    // A null style leaves the cell with the workbook's default style.
    if (style != null) {
      currentCell.setCellStyle(style);
    }
    HSSFRichTextString txt = new HSSFRichTextString(string);
    currentCell.setCellValue(txt);
    // Each auto-resized write sets the width anew, so the last text written to a column decides
    // its width.
    if (autoResizeColumn)
    {
      if (colNumber == 0) {
        reportSheet.setColumnWidth(colNumber, COLUMN_WIDTH_PX);
      } else {
        // width derived from the text length, clamped between the minimum and maximum column widths
        double widthInChars = string.length();
        // Example: a 30-character label gives 220 pixels, pixelsToWidth turns that into 7862
        // units, and the clamp keeps it; 10 characters give 2742 units, raised to 4000; 50
        // characters give 12982, cut to 10000.
        double length = widthToPixels(widthInChars);
        // The bounds 4000 and 10000 hold the width between a readable minimum and a cap for long
        // labels.
        length = Math.max(Math.min(pixelsToWidth(length), 10000.0D), 4000.0D);
        reportSheet.setColumnWidth(colNumber, (int) length);
      }
    }
  }

  /**
   * Pixel width of a column holding a given number of characters; simplifies to 7 pixels per
   * character plus 10, so 10 characters give 80 pixels.
   */
  private static double widthToPixels(double width) {
    return CHAR_WIDTH_FACTOR*width+CELL_PADDING_PIXELS+(COLUMN_MARGIN_PIXELS - HALF_PIXEL*width); //Excel formula, in pixels
  }

  /**
   * Turns a pixel width back into a setColumnWidth value in 1/256-character units, plus a fixed
   * base of 182.
   */
  private static double pixelsToWidth(double px) {
    double adjusted = px - CELL_PADDING_PIXELS;
    double adjustedFraction = Math.floor(adjusted / CHAR_WIDTH_FACTOR);

    // Raises the floor estimate until the character count is wide enough for the pixels. Example:
    // 220 pixels gives adjusted 215, floor 28 gives 206 pixels, 29 gives 213, and 30 gives 220, so
    // the loop stops at 30.
    while (widthToPixels(adjustedFraction) < adjusted) {
      adjustedFraction += 1.0;
    }

    // Continuing that example: 182 + (215 − (5 − 15)) / 7.5 × 256 = 182 + 30 × 256 = 7862.
    return BASE_WIDTH_PIXELS+ (adjusted - (COLUMN_MARGIN_PIXELS - HALF_PIXEL*adjustedFraction)) / CHAR_WIDTH_FACTOR * WIDTH_UNITS_PER_CHAR;
  }

  /**
   * Builds the palette entries, six fonts and all shared base styles once per render. Every border
   * colour index 54 and most fill indexes used below point at palette slots redefined here, so the
   * palette must be set before styles are used.
   */
  private void createStyles()
  {
    // The custom palette replaces colours at fixed indexes; styles refer to colours only by index,
    // so every style using one of these indexes shows the new colour.
    HSSFPalette palette = workbook.getCustomPalette();

    palette.setColorAtIndex((short) 22, (byte) -11, (byte) -11, (byte) -11);
    palette.setColorAtIndex((short) 55, (byte) -27, (byte) -27, (byte) -27);
    palette.setColorAtIndex((short) 23, (byte) -45, (byte) -45, (byte) -45);
    palette.setColorAtIndex((short) 48, (byte) -68, (byte) -23, (byte) -7);
    palette.setColorAtIndex((short) 19, (byte) -4, (byte) -27, (byte) 45);
    palette.setColorAtIndex((short) 54, (byte) -103, (byte) -103, (byte) -103);
    palette.setColorAtIndex((short) 58, (byte) -1, (byte) -9, (byte) -42);
    palette.setColorAtIndex((short) 17, (byte) 102, (byte) -1, (byte) 102);
    palette.setColorAtIndex((short) 10, (byte) -1, (byte) 102, (byte) 102);
    // All fonts use Verdana and differ only in size (8, 10, 12 or 16 points) and weight.
    this.smallBoldFont = this.workbook.createFont();
    this.smallFont = this.workbook.createFont();
    this.headingFont = this.workbook.createFont();
    this.titleFont = this.workbook.createFont();
    this.boldFont = this.workbook.createFont();
    this.bodyFont = this.workbook.createFont();

    this.titleFont.setFontHeightInPoints((short) 16);
    this.titleFont.setFontName("Verdana");
    this.titleFont.setBoldweight((short) 700);


    this.headingFont.setFontHeightInPoints((short) 12);
    this.headingFont.setFontName("Verdana");
    this.headingFont.setBoldweight((short) 700);


    this.smallFont.setFontHeightInPoints((short) 8);
    this.smallFont.setFontName("Verdana");
    this.smallFont.setBoldweight((short) 400);

    this.smallBoldFont.setFontHeightInPoints((short) 8);
    this.smallBoldFont.setFontName("Verdana");
    this.smallBoldFont.setBoldweight((short) 700);


    this.boldFont.setFontHeightInPoints((short) 10);

    this.boldFont.setFontName("Verdana");
    this.boldFont.setBoldweight((short) 700);

    this.bodyFont.setFontHeightInPoints((short) 10);
    this.bodyFont.setFontName("Verdana");
    this.bodyFont.setBoldweight((short) 400);



    // Header and property styles differ only in fill colour; both wrap text and draw thin borders
    // on all four sides.
    this.headerCellStyle = this.workbook.createCellStyle();
    this.headerCellStyle.setFillPattern((short) 1);
    this.headerCellStyle.setVerticalAlignment((short) 0);
    this.headerCellStyle.setLeftBorderColor((short) 54);
    this.headerCellStyle.setBottomBorderColor((short) 54);
    this.headerCellStyle.setRightBorderColor((short) 54);
    this.headerCellStyle.setTopBorderColor((short) 54);
    this.headerCellStyle.setBorderBottom((short) 1);
    this.headerCellStyle.setBorderLeft((short) 1);
    this.headerCellStyle.setBorderRight((short) 1);
    this.headerCellStyle.setBorderTop((short) 1);
    this.headerCellStyle.setFont(this.bodyFont);
    this.headerCellStyle.setFillForegroundColor((short) 19);
    this.headerCellStyle.setAlignment((short) 1);
    this.headerCellStyle.setWrapText(true);

    this.propertyCellStyle = this.workbook.createCellStyle();
    this.propertyCellStyle.setFillPattern((short) 1);
    this.propertyCellStyle.setVerticalAlignment((short) 0);
    this.propertyCellStyle.setLeftBorderColor((short) 54);
    this.propertyCellStyle.setBottomBorderColor((short) 54);
    this.propertyCellStyle.setRightBorderColor((short) 54);
    this.propertyCellStyle.setTopBorderColor((short) 54);
    this.propertyCellStyle.setBorderBottom((short) 1);
    this.propertyCellStyle.setBorderLeft((short) 1);
    this.propertyCellStyle.setBorderRight((short) 1);
    this.propertyCellStyle.setBorderTop((short) 1);
    this.propertyCellStyle.setFont(this.bodyFont);
    this.propertyCellStyle.setFillForegroundColor((short) 58);
    this.propertyCellStyle.setAlignment((short) 1);
    this.propertyCellStyle.setWrapText(true);

    this.numericCellStyle = this.workbook.createCellStyle();
    this.numericCellStyle.setFillPattern((short) 1);
    this.numericCellStyle.setVerticalAlignment((short) 0);
    this.numericCellStyle.setLeftBorderColor((short) 54);
    this.numericCellStyle.setBottomBorderColor((short) 54);
    this.numericCellStyle.setRightBorderColor((short) 54);
    this.numericCellStyle.setTopBorderColor((short) 54);
    this.numericCellStyle.setBorderBottom((short) 1);
    this.numericCellStyle.setBorderLeft((short) 1);
    this.numericCellStyle.setBorderRight((short) 1);
    this.numericCellStyle.setBorderTop((short) 1);
    this.numericCellStyle.setFont(this.bodyFont);
    this.numericCellStyle.setFillForegroundColor((short) 48);
    this.numericCellStyle.setAlignment((short) 2);
    this.numericCellStyle.setWrapText(true);

    this.measureHeaderStyle = this.workbook.createCellStyle();
    this.measureHeaderStyle.setFillPattern((short) 1);
    this.measureHeaderStyle.setVerticalAlignment((short) 1);
    this.measureHeaderStyle.setLeftBorderColor((short) 54);
    this.measureHeaderStyle.setBottomBorderColor((short) 54);
    this.measureHeaderStyle.setRightBorderColor((short) 54);
    this.measureHeaderStyle.setTopBorderColor((short) 54);
    this.measureHeaderStyle.setBorderBottom((short) 1);
    this.measureHeaderStyle.setBorderLeft((short) 1);
    this.measureHeaderStyle.setBorderRight((short) 1);
    this.measureHeaderStyle.setBorderTop((short) 1);
    this.measureHeaderStyle.setFont(this.bodyFont);
    this.measureHeaderStyle.setFillForegroundColor((short) 22);
    this.measureHeaderStyle.setAlignment((short) 1);

    this.dataCellStyle = this.workbook.createCellStyle();
    this.dataCellStyle.setFillPattern((short) 1);
    this.dataCellStyle.setVerticalAlignment((short) 0);
    this.dataCellStyle.setLeftBorderColor((short) 54);
    this.dataCellStyle.setBottomBorderColor((short) 54);
    this.dataCellStyle.setRightBorderColor((short) 54);
    this.dataCellStyle.setTopBorderColor((short) 54);
    this.dataCellStyle.setBorderBottom((short) 1);
    this.dataCellStyle.setBorderLeft((short) 1);
    this.dataCellStyle.setBorderRight((short) 1);
    this.dataCellStyle.setBorderTop((short) 1);
    this.dataCellStyle.setFont(this.bodyFont);
    this.dataCellStyle.setFillForegroundColor((short) 22);
    this.dataCellStyle.setAlignment((short) 2);
    this.dataCellStyle.setWrapText(true);

    // Styles from here to centeredMeasureStyle are for data cells. Most omit left or right borders
    // so a row of data reads as one band, and the right-border variants close the last column.
    this.bottomAlignedStyle = this.workbook.createCellStyle();
    this.bottomAlignedStyle.setFillPattern((short) 1);
    this.bottomAlignedStyle.setVerticalAlignment((short) 1);
    this.bottomAlignedStyle.setBottomBorderColor((short) 54);
    this.bottomAlignedStyle.setTopBorderColor((short) 54);
    this.bottomAlignedStyle.setBorderBottom((short) 1);
    this.bottomAlignedStyle.setBorderTop((short) 1);
    this.bottomAlignedStyle.setFont(this.bodyFont);
    this.bottomAlignedStyle.setFillForegroundColor((short) 9);
    this.bottomAlignedStyle.setAlignment((short) 3);

    // Bold and with a left border, for the first data cell of a total row; getCellStyle clones it
    // with a number format instead of using it as is.
    this.totalCellStyle = this.workbook.createCellStyle();
    this.totalCellStyle.setFillPattern((short) 1);
    this.totalCellStyle.setVerticalAlignment((short) 1);
    this.totalCellStyle.setLeftBorderColor((short) 54);
    this.totalCellStyle.setBottomBorderColor((short) 54);
    this.totalCellStyle.setTopBorderColor((short) 54);
    this.totalCellStyle.setBorderBottom((short) 1);
    this.totalCellStyle.setBorderLeft((short) 1);
    this.totalCellStyle.setBorderTop((short) 1);
    this.totalCellStyle.setFont(this.boldFont);
    this.totalCellStyle.setFillForegroundColor((short) 55);
    this.totalCellStyle.setAlignment((short) 3);

    this.rightBorderTotalStyle = this.workbook.createCellStyle();
    this.rightBorderTotalStyle.setFillPattern((short) 1);
    this.rightBorderTotalStyle.setVerticalAlignment((short) 1);
    this.rightBorderTotalStyle.setRightBorderColor((short) 54);
    this.rightBorderTotalStyle.setBottomBorderColor((short) 54);
    this.rightBorderTotalStyle.setTopBorderColor((short) 54);
    this.rightBorderTotalStyle.setBorderBottom((short) 1);
    this.rightBorderTotalStyle.setBorderRight((short) 1);
    this.rightBorderTotalStyle.setBorderTop((short) 1);
    this.rightBorderTotalStyle.setFont(this.boldFont);
    this.rightBorderTotalStyle.setFillForegroundColor((short) 55);
    this.rightBorderTotalStyle.setAlignment((short) 3);

    this.rightBorderMeasureStyle = this.workbook.createCellStyle();
    this.rightBorderMeasureStyle.setFillPattern((short) 1);
    this.rightBorderMeasureStyle.setVerticalAlignment((short) 1);
    this.rightBorderMeasureStyle.setRightBorderColor((short) 54);
    this.rightBorderMeasureStyle.setBottomBorderColor((short) 54);
    this.rightBorderMeasureStyle.setTopBorderColor((short) 54);
    this.rightBorderMeasureStyle.setBorderBottom((short) 1);
    this.rightBorderMeasureStyle.setBorderRight((short) 1);
    this.rightBorderMeasureStyle.setBorderTop((short) 1);
    this.rightBorderMeasureStyle.setFont(this.boldFont);
    this.rightBorderMeasureStyle.setFillForegroundColor((short) 23);
    this.rightBorderMeasureStyle.setAlignment((short) 3);

    this.rightBorderBottomStyle = this.workbook.createCellStyle();
    this.rightBorderBottomStyle.setFillPattern((short) 1);
    this.rightBorderBottomStyle.setVerticalAlignment((short) 1);
    this.rightBorderBottomStyle.setRightBorderColor((short) 54);
    this.rightBorderBottomStyle.setBottomBorderColor((short) 54);
    this.rightBorderBottomStyle.setTopBorderColor((short) 54);
    this.rightBorderBottomStyle.setBorderBottom((short) 1);
    this.rightBorderBottomStyle.setBorderRight((short) 1);
    this.rightBorderBottomStyle.setBorderTop((short) 1);
    this.rightBorderBottomStyle.setFont(this.bodyFont);
    this.rightBorderBottomStyle.setFillForegroundColor((short) 9);
    this.rightBorderBottomStyle.setAlignment((short) 3);

    this.centeredBoldStyle = this.workbook.createCellStyle();
    this.centeredBoldStyle.setFillPattern((short) 1);
    this.centeredBoldStyle.setVerticalAlignment((short) 0);
    this.centeredBoldStyle.setLeftBorderColor((short) 54);
    this.centeredBoldStyle.setBottomBorderColor((short) 54);
    this.centeredBoldStyle.setRightBorderColor((short) 54);
    this.centeredBoldStyle.setTopBorderColor((short) 54);
    this.centeredBoldStyle.setBorderBottom((short) 1);
    this.centeredBoldStyle.setBorderLeft((short) 1);
    this.centeredBoldStyle.setBorderRight((short) 1);
    this.centeredBoldStyle.setBorderTop((short) 1);
    this.centeredBoldStyle.setFont(this.boldFont);
    this.centeredBoldStyle.setFillForegroundColor((short) 22);
    this.centeredBoldStyle.setAlignment((short) 2);
    this.centeredBoldStyle.setWrapText(true);

    this.centeredMeasureStyle = this.workbook.createCellStyle();
    this.centeredMeasureStyle.setFillPattern((short) 1);
    this.centeredMeasureStyle.setVerticalAlignment((short) 0);
    this.centeredMeasureStyle.setLeftBorderColor((short) 54);
    this.centeredMeasureStyle.setBottomBorderColor((short) 54);
    this.centeredMeasureStyle.setRightBorderColor((short) 54);
    this.centeredMeasureStyle.setTopBorderColor((short) 54);
    this.centeredMeasureStyle.setBorderBottom((short) 1);
    this.centeredMeasureStyle.setBorderLeft((short) 1);
    this.centeredMeasureStyle.setBorderRight((short) 1);
    this.centeredMeasureStyle.setBorderTop((short) 1);
    this.centeredMeasureStyle.setFont(this.boldFont);
    this.centeredMeasureStyle.setFillForegroundColor((short) 55);
    this.centeredMeasureStyle.setAlignment((short) 1);
    this.centeredMeasureStyle.setWrapText(true);





    // The styles below carry no borders or solid fill and are used for the message cells, the
    // header block and the information sheet.
    this.noDataStyle = this.workbook.createCellStyle();
    this.noDataStyle.setFillForegroundColor((short) 9);
    this.noDataStyle.setFont(this.titleFont);
    this.noDataStyle.setVerticalAlignment((short) 1);
    this.noDataStyle.setAlignment((short) 2);

    this.labelStyle = this.workbook.createCellStyle();
    this.labelStyle.setFillForegroundColor((short) 9);
    this.labelStyle.setFont(this.smallBoldFont);
    this.labelStyle.setAlignment((short) 1);

    this.valueStyle = this.workbook.createCellStyle();
    this.valueStyle.setFillForegroundColor((short) 9);
    this.valueStyle.setFont(this.smallFont);
    this.valueStyle.setAlignment((short) 1);

    this.smallValueStyle = this.workbook.createCellStyle();
    this.smallValueStyle.setFillForegroundColor((short) 9);
    this.smallValueStyle.setFont(this.smallFont);
    this.smallValueStyle.setAlignment((short) 1);
    this.smallValueStyle.setVerticalAlignment((short) 1);

    this.sectionStyle = this.workbook.createCellStyle();
    this.sectionStyle.setFillForegroundColor((short) 9);
    this.sectionStyle.setFont(this.headingFont);
    this.sectionStyle.setAlignment((short) 1);

    this.chartTitleStyle = this.workbook.createCellStyle();
    this.chartTitleStyle.setFillForegroundColor((short) 9);
    this.chartTitleStyle.setFont(this.headingFont);
    this.chartTitleStyle.setAlignment((short) 2);
    this.chartTitleStyle.setVerticalAlignment((short) 1);
    this.chartTitleStyle.setWrapText(true);

    this.infoValueStyle = this.workbook.createCellStyle();
    this.infoValueStyle.setFillForegroundColor((short) 9);
    this.infoValueStyle.setFont(this.smallBoldFont);
    this.infoValueStyle.setAlignment((short) 1);

    this.boldLabelStyle = this.workbook.createCellStyle();
    this.boldLabelStyle.setFillForegroundColor((short) 9);
    this.boldLabelStyle.setFont(this.boldFont);
    this.boldLabelStyle.setAlignment((short) 1);
  }

  /**
   * Writes the pivot table on the Report sheet in order: the header block, column header rows with
   * their property rows, then the body rows. Spans come from each CellContext: getRowIndex gives
   * the number of columns a header cell covers and getColIndex the number of rows, with −1 meaning
   * the position is covered by an earlier span. Loops stop early when isCancelled becomes true,
   * leaving the remaining cells empty.
   */
  private void writeDataTable()
  {
    // Also resets currentRowIndex, so the table always starts below a freshly written header.
    writeReportHeader();
    // Three blank rows separate the header block from the table.
    this.currentRowIndex += 3;
    int rowHeaderCellCount = 0;

    int dataColumnCount = countDataColumns();
    int dataRowCount = countDataRows();
    String label = null;
    int cellRowCount = 0;
    int cellColCount = 0;


    // For each column header level that is not the measures hierarchy, writes a caption row with
    // the level name and one row per member property caption, each spanning all data columns.
    for (int levelCount = 0; (levelCount < this.columnHeaderRowCount) && (!isCancelled()); levelCount++)
    {
      rowHeaderCellCount = 0;
      LevelSortInfo level = (LevelSortInfo) reportResult.getRowMemberList().get(
          levelCount);

      // The measures level gets no caption row, since its member labels already name the measures.
      if (!level.getHierarchy().isMeasures())
      {
        currentRow = getOrCreateRow(this.reportSheet, this.currentRowIndex);

        // With two axes the row-header area to the left is blanked and merged, so the caption
        // starts at the first data column.
        if (reportResult.getAxisCount() > 1) {
          writeCell(currentRow, levelCount, "", null, false);
          reportSheet.addMergedRegion(new CellRangeAddress(this.currentRowIndex, this.currentRowIndex, rowHeaderCellCount, rowHeaderCellCount + this.rowHeaderColumnCount - 1));
        }

        // Data columns start right after the row header columns; with one axis
        // rowHeaderColumnCount decides that offset alone.
        rowHeaderCellCount = this.rowHeaderColumnCount;



        // Fills every cell of the span first so the border style appears across the whole merged
        // area, then writes the label into its first cell.
        for (int columnCount = rowHeaderCellCount; columnCount < dataColumnCount + rowHeaderCellCount; ++columnCount) {
          writeCell(currentRow, columnCount, "", this.headerCellStyle, false);
        }

        // A one-column table skips the merge, because a region must cover more than one cell.
        if (dataColumnCount > 1) {
          reportSheet.addMergedRegion(new CellRangeAddress(this.currentRowIndex, this.currentRowIndex, rowHeaderCellCount, rowHeaderCellCount + dataColumnCount - 1));
        }

        writeCell(currentRow, rowHeaderCellCount, formatLabel(level.getName(), false), this.headerCellStyle, false);

        ++this.currentRowIndex;
        // Each property of this level gets its own caption row, styled differently from the level
        // name row.
        for (Property property : getProperties(level)) {
          currentRow = getOrCreateRow(this.reportSheet, this.currentRowIndex);

          if (reportResult.getAxisCount() > 1) {
            writeCell(currentRow, levelCount, "", null, false);
            reportSheet.addMergedRegion(new CellRangeAddress(this.currentRowIndex, this.currentRowIndex, rowHeaderCellCount, rowHeaderCellCount + this.rowHeaderColumnCount - 1));
          }

          for (int i = rowHeaderCellCount; i < dataColumnCount + rowHeaderCellCount; i++) {
            writeCell(currentRow, i, "", this.headerCellStyle, false);
          }

          if (dataColumnCount > 1) {
            reportSheet.addMergedRegion(new CellRangeAddress(this.currentRowIndex, this.currentRowIndex, rowHeaderCellCount, rowHeaderCellCount + dataColumnCount - 1));
          }

          writeCell(currentRow, rowHeaderCellCount, property.getCaption(), this.propertyCellStyle, false);

          this.currentRowIndex += 1;
        }
      }
    }

    // With no column header rows but two axes, the row-level names and their property captions
    // still need a title row above the body.
    if ((this.columnHeaderRowCount == 0) && (reportResult.getAxisCount() > 1)) {
      for (int rowCounter = 0; rowCounter < this.rowHeaderLevelCount; ++rowCounter) {
        LevelSortInfo level = (LevelSortInfo) reportResult.getColumnMemberList().get(
            rowCounter);
        currentRow = getOrCreateRow(this.reportSheet, this.currentRowIndex);
        writeCell(currentRow, rowHeaderCellCount, formatLabel(level.getName(), false), this.headerCellStyle, true);
        rowHeaderCellCount += 1;

        for (Property property : getProperties(level)) {
          writeCell(currentRow, rowHeaderCellCount, property.getCaption(), this.propertyCellStyle, true);
          rowHeaderCellCount += 1;
        }
      }

      // Only advances when at least one title cell was written.
      if (this.rowHeaderLevelCount > 0) {
        ++this.currentRowIndex;
      }
    }

    // One sheet row per column header level, each followed by a row per member property of that
    // level.
    for (int levelCount = 0; levelCount < this.columnHeaderRowCount; ++levelCount)
    {
      rowHeaderCellCount = this.rowHeaderColumnCount;
      currentRow = getOrCreateRow(this.reportSheet, this.currentRowIndex);

      if (reportResult.getAxisCount() > 1) {
        // The row-level titles go in the left block of the last header row only, directly above
        // the body's row headers.
        if (levelCount == this.columnHeaderRowCount - 1)
        {
          rowHeaderCellCount = 0;


          for (int rowCount = 0; rowCount < this.rowHeaderLevelCount; rowCount++) {
            LevelSortInfo level = (LevelSortInfo) reportResult.getColumnMemberList().get(rowCount);
            writeCell(currentRow, rowHeaderCellCount, formatLabel(level.getName(), false), this.headerCellStyle, true);
            rowHeaderCellCount += 1;

            for (Property property : getProperties(level))
            {

              writeCell(currentRow, rowHeaderCellCount, property.getCaption(), this.propertyCellStyle, true);
              rowHeaderCellCount += 1;
            }
          }

        } else {
          // Earlier header rows leave the left block empty and merged.
          writeCell(currentRow, rowHeaderCellCount, "", null, false);

          reportSheet.addMergedRegion(new CellRangeAddress(this.currentRowIndex, this.currentRowIndex, 0, rowHeaderCellCount - 1));
        }

      }

      // Places each column's member label at its span; rowHeaderCellCount moves one column per
      // data column, so column k lands at the first data column plus k.
      for (int columnCount = 0; (columnCount < dataColumnCount) && (!isCancelled()); columnCount++)
      {
        CellContext cellContext = this.columnAxisCells[columnCount];

        if (cellContext != null) {
          // Ordinal is the position of this level within the column member tuple after sorting.
          int ordinal = getSortedIndex(cellContext, levelCount);
          cellRowCount = cellContext.getRowIndex(ordinal);
          cellColCount = cellContext.getColIndex(ordinal);

          // Predicate columns cover as many rows as there are property rows, so their label fills
          // the whole caption and property area.
          if (cellContext.hasPredicate()) {
            cellColCount = countPropertyRows(ordinal);
          }

          if (columnCount != 0) {
            rowHeaderCellCount++;
          }

          // −1 in either span means another column's merged cell already covers this position.
          if ((cellColCount != -1) && (cellRowCount != -1)) {
            HSSFCellStyle style=null;
            // Measures use the numeric style; predicate columns use the centred bold style; member
            // labels use the data style.
            if (cellContext.isMeasureAt(ordinal))
              style = this.numericCellStyle;
            else if (cellContext.isPredicateOnly())
              style = this.centeredBoldStyle;
            else if (cellContext.hasPredicate())
              style = this.centeredBoldStyle;
            else {
              style = this.dataCellStyle;
            }
            label = getCellLabel(cellContext, ordinal, reportResult.getRowMemberList());

            // Example: a label spanning 3 columns and 1 row at column 4 fills columns 4–6 with the
            // style, merges them, then writes the label at column 4.
            for (int rowCount = this.currentRowIndex; rowCount < this.currentRowIndex + cellColCount; rowCount++) {
              currentRow = getOrCreateRow(this.reportSheet, rowCount);
              for (int cellCount = rowHeaderCellCount; cellCount < rowHeaderCellCount + cellRowCount; cellCount++) {
                writeCell(currentRow, cellCount, "", style, true);
              }

            }

            // Single-cell spans skip the merge.
            if ((cellColCount > 1) || (cellRowCount > 1)) {
              reportSheet.addMergedRegion(new CellRangeAddress(this.currentRowIndex, this.currentRowIndex + cellColCount - 1, rowHeaderCellCount, rowHeaderCellCount + cellRowCount - 1));
            }

            // The label is written last so it replaces the filler cell at the top-left of the
            // span.
            currentRow = getOrCreateRow(this.reportSheet, this.currentRowIndex);
            writeCell(currentRow, rowHeaderCellCount, label, style, true);
          }

        }

      }

      this.currentRowIndex += 1;


      // Property rows for this level take the values each column's member holds for that property.
      List<Property> properties = getProperties((LevelSortInfo) reportResult.getRowMemberList().get(levelCount));

      for (Property property : properties) {
        rowHeaderCellCount = this.rowHeaderColumnCount;
        currentRow = getOrCreateRow(this.reportSheet, this.currentRowIndex);

        if (reportResult.getAxisCount() > 1) {
          writeCell(currentRow, rowHeaderCellCount, "", null, false);

          reportSheet.addMergedRegion(new CellRangeAddress(this.currentRowIndex, this.currentRowIndex, 0, rowHeaderCellCount - 1));
        }

        for (int columnCount = 0; columnCount < dataColumnCount; columnCount++) {
          CellContext cellContext = this.columnAxisCells[columnCount];
          // Uses the same sorted ordinal as the label row above, so each property value sits under
          // its own member.
          int ordinal = getSortedIndex(cellContext, levelCount);
          cellRowCount = cellContext.getRowIndex(ordinal);
          cellColCount = cellContext.getColIndex(ordinal);

          if (columnCount != 0) {
            rowHeaderCellCount++;
          }

          // Predicate columns are skipped because their label already spans these property rows.
          if ((cellColCount != -1) && (cellRowCount != -1) &&
              (!cellContext.hasPredicate())) {
            for (int rowCount = this.currentRowIndex; rowCount < this.currentRowIndex + cellColCount; rowCount++) {
              currentRow = getOrCreateRow(this.reportSheet, rowCount);
              for (int cellCount = rowHeaderCellCount; cellCount < rowHeaderCellCount + cellRowCount; cellCount++) {
                writeCell(currentRow, cellCount, "", this.dataCellStyle, true);
              }
            }

            if ((cellColCount > 1) || (cellRowCount > 1)) {
              reportSheet.addMergedRegion(new CellRangeAddress(this.currentRowIndex, this.currentRowIndex + cellColCount - 1, rowHeaderCellCount, rowHeaderCellCount + cellRowCount - 1));
            }

            currentRow = getOrCreateRow(this.reportSheet, this.currentRowIndex);


            // The value is the member's formatted property text, written in the data style at the
            // start of the span.
            Member member = cellContext.getMembers()[ordinal];
            String txt = member.getPropertyFormattedValue(property.getName());


            writeCell(currentRow, rowHeaderCellCount, txt, this.dataCellStyle, true);
          }

        }

        this.currentRowIndex += 1;
      }
    }

    // Two axes: each row-axis position gets its row header cells, then one cell per data column.
    if (reportResult.getAxisCount() > 1) {

      for (int rowCount = 0; rowCount < dataRowCount; rowCount++) {
        CellContext cellContext = this.rowAxisCells[rowCount];
        rowHeaderCellCount = 0;
        currentRow = getOrCreateRow(this.reportSheet, this.currentRowIndex);

        for (int columnCount = 0; columnCount < rowHeaderLevelCount; columnCount++) {
          List<Property> properties =  getProperties((LevelSortInfo) reportResult.getColumnMemberList().get(columnCount));
          // For row headers the names match their meaning: cellRowCount is the row span and
          // cellColCount the column span.
          cellColCount = cellContext.getColIndex(columnCount);
          cellRowCount = cellContext.getRowIndex(columnCount);



          // A covered level still moves the cursor past its label cell and all its property cells,
          // keeping later levels aligned.
          if ((cellRowCount == -1) || (cellColCount == -1)) {
            rowHeaderCellCount++;
            rowHeaderCellCount += properties.size();
          }
          else {
            HSSFCellStyle style = null;

            if (cellContext.isPredicateOnly())
              style = this.centeredMeasureStyle;
            else if (cellContext.hasPredicate()) {
              style = this.centeredMeasureStyle;
            }
            else {
              style = this.measureHeaderStyle;
            }

            // Predicate row headers widen to cover the property columns, so the total label spans
            // them too.
            if (cellContext.hasPredicate()) {
              cellColCount = countPropertyColumns(columnCount);
            }

            label = getCellLabel(cellContext, columnCount, reportResult.getColumnMemberList());


            // Fills the span, merges it when larger than one cell, then writes the label at its
            // top-left.
            for (int rowCounter = this.currentRowIndex; rowCounter < this.currentRowIndex + cellRowCount; rowCounter++) {
              currentRow = getOrCreateRow(this.reportSheet, rowCounter);
              for (int cellCount = rowHeaderCellCount; cellCount < rowHeaderCellCount + cellColCount; cellCount++) {
                writeCell(currentRow, cellCount, "", style, false);
              }

            }

            if ((cellRowCount > 1) || (cellColCount > 1)) {
              reportSheet.addMergedRegion(new CellRangeAddress(this.currentRowIndex, this.currentRowIndex + cellRowCount - 1, rowHeaderCellCount, rowHeaderCellCount + cellColCount - 1));
            }

            currentRow = getOrCreateRow(this.reportSheet, this.currentRowIndex);


            writeCell(currentRow, rowHeaderCellCount, label, style, false);



            // Property values for this member follow in the next columns, each with the same span
            // as the label.
            rowHeaderCellCount++;

            // Predicate rows and empty member slots get no property cells; the predicate label
            // already covers those columns.
            if ((!cellContext.hasPredicate()) && (cellContext.getMembers()[columnCount] != null)) {
              Member member = cellContext.getMembers()[columnCount];

              for (Property property : properties) {
                String txt = member.getPropertyFormattedValue(property.getName());


                for (int cellCount = this.currentRowIndex; cellCount < this.currentRowIndex + cellRowCount; cellCount++) {
                  currentRow = getOrCreateRow(this.reportSheet, cellCount);
                  for (int cellCount2 = rowHeaderCellCount; cellCount2 < rowHeaderCellCount + cellColCount; cellCount2++) {

                    writeCell(currentRow, cellCount2, "", this.dataCellStyle, false);
                  }
                }

                if ((cellRowCount > 1) || (cellColCount > 1)) {
                  reportSheet.addMergedRegion(new CellRangeAddress(this.currentRowIndex, this.currentRowIndex + cellRowCount - 1, rowHeaderCellCount, rowHeaderCellCount + cellColCount - 1));
                }

                currentRow = getOrCreateRow(this.reportSheet, this.currentRowIndex);
                writeCell(currentRow, rowHeaderCellCount, txt, this.dataCellStyle, false);
                rowHeaderCellCount++;
              }

            }

          }

        }

        // Data cells start at the first column after the row headers.
        int columnCount = this.rowHeaderColumnCount;

        for (int cellCount = 0; (cellCount < dataColumnCount) && (!isCancelled()); cellCount++)
        {
          currentCell = currentRow.createCell(columnCount);
          // The last column gets the right-border style; the first cell of a predicate row gets
          // the bold total style; other cells use the column's measure style.
          if (cellCount == dataColumnCount - 1)
            currentCell.setCellStyle(getCellStyle(this.columnAxisCells[cellCount], this.rowAxisCells[rowCount], false, true));
          else if ((cellCount == 0) && ((this.rowAxisCells[rowCount].hasPredicate()) || (this.rowAxisCells[rowCount].isPredicateOnly())))
            currentCell.setCellStyle(getCellStyle(this.columnAxisCells[cellCount], this.rowAxisCells[rowCount], true, false));
          else {
            currentCell.setCellStyle(getCellStyle(this.columnAxisCells[cellCount], this.rowAxisCells[rowCount], false, false));
          }
          // Style and content are set separately: the style carries the number format and border,
          // the content is the raw number or text.
          setCellContent(currentCell, this.columnAxisCells[cellCount], this.rowAxisCells[rowCount]);
          columnCount++;
        }



        this.currentRowIndex += 1;
      }

    }
    else
    {
      // One axis only: a single body row with one cell per data column, starting at column 0.
      rowHeaderCellCount = 0;
      currentRow = getOrCreateRow(this.reportSheet, this.currentRowIndex);

      // No row context is passed, so style and value depend on the column cell alone.
      for (int cellCount = 0; (cellCount < dataColumnCount) && (!isCancelled()); cellCount++)
      {
        currentCell = currentRow.createCell(cellCount);
        if (cellCount == dataColumnCount - 1) {
          currentCell.setCellStyle(getCellStyle(this.columnAxisCells[cellCount], null, false, true));
        }
        else {
          currentCell.setCellStyle(getCellStyle(this.columnAxisCells[cellCount], null, false, false));
        }

        setCellContent(currentCell, this.columnAxisCells[cellCount], null);

      }



      this.currentRowIndex += 1;
    }
  }


  /**
   * Picks a style for a body cell from its column and row contexts, carrying the cell's number
   * format. Edge cells get clones of base styles made by formattedStyle; other cells get styles
   * from caches keyed by measure unique name. A cached style is reused for every later cell of
   * that measure in the same branch, so the format of the first such cell applies to the rest.
   */
  private HSSFCellStyle getCellStyle(CellContext columnCell, CellContext rowCell, boolean firstColumn, boolean lastColumn) {
    Object cellData = findCellData(columnCell);


    String unformatted = null;
    String formatString = null;
    HSSFCellStyle cellStyle = null;
    // Cells without data get a base style with no number format, the right-border one in the last
    // column.
    if (cellData == null) {
      if (lastColumn)
        cellStyle = this.rightBorderBottomStyle;
      else {
        cellStyle = this.bottomAlignedStyle;
      }
      return cellStyle;
    }

    // Format string is read from the cell the inherited findFormatCell returns; a missing or empty
    // one falls back to the general number preset.
    unformatted = getCellText(columnCell, rowCell, true);
    Cell formatCell = findFormatCell(columnCell, rowCell);
    formatString = null;
    if (formatCell != null) {
      formatString = formatCell.getCachedFormatString();
    }
    if (formatString == null || formatString.isEmpty())
    {
      formatString = FormatPresets.GENERAL_NUMBER.getValue();
    }

    // a format starting with "|" holds several sections; only the first one is used
    if (formatString.startsWith("|"))
    {
      // Example: "|0.00|#,##0" becomes "0.00|#,##0" and then "0.00".
      formatString = formatString.substring(1).split("\\|")[0];
    }
    // Cache key for the branches below.
    String s = columnCell.getMeasure().getUniqueName();
    // getFormat adds the format string to the workbook when new, otherwise returns the index it
    // already has.
    Short format = this.dataFormat.getFormat(formatString);

    // The first cell of a predicate row takes the bold total style with this cell's format.
    if (firstColumn) {
      cellStyle = formattedStyle(this.totalCellStyle, format);
    } else if (lastColumn) {
      // Last-column cells pick a right-border base style by predicate state, checking the row
      // before the column.
      if ((rowCell != null) && ((rowCell.hasPredicate()) || (rowCell.isPredicateOnly()))) {
        cellStyle = formattedStyle(this.rightBorderTotalStyle, format);
      }
      else if ((columnCell.isPredicateOnly())) {
        cellStyle = formattedStyle(this.rightBorderMeasureStyle, format);
      } else if (columnCell.hasPredicate()) {
        cellStyle = formattedStyle(this.rightBorderTotalStyle, format);
      } else {
        cellStyle = formattedStyle(this.rightBorderBottomStyle, format);
      }
    }
    else if ((rowCell != null) && (rowCell.hasPredicate())) {
      // Cells in predicate rows share one bold style per measure.
      if (this.memberStyleCache.get(s) != null) {
        cellStyle = this.memberStyleCache.get(s);
      } else {
        cellStyle = this.workbook.createCellStyle();
        cellStyle.setFillPattern((short) 1);
        cellStyle.setVerticalAlignment((short) 1);
        cellStyle.setBottomBorderColor((short) 54);
        cellStyle.setTopBorderColor((short) 54);
        cellStyle.setBorderBottom((short) 1);
        cellStyle.setBorderTop((short) 1);
        cellStyle.setFont(this.boldFont);
        cellStyle.setFillForegroundColor((short) 55);
        cellStyle.setAlignment((short) 3);
        cellStyle.setDataFormat(format);

        this.memberStyleCache.put(s, cellStyle);
      }
    }
    else if (columnCell.isPredicateOnly()) {
      // Predicate-only columns get their own bold style per measure, with a different fill from
      // predicate rows.
      if (this.measureStyleCache.get(s) != null) {
        cellStyle = this.measureStyleCache.get(s);
      } else {
        cellStyle = this.workbook.createCellStyle();
        cellStyle.setFillPattern((short) 1);
        cellStyle.setVerticalAlignment((short) 1);
        cellStyle.setBottomBorderColor((short) 54);
        cellStyle.setTopBorderColor((short) 54);
        cellStyle.setBorderBottom((short) 1);
        cellStyle.setBorderTop((short) 1);
        cellStyle.setFont(this.boldFont);
        cellStyle.setFillForegroundColor((short) 23);
        cellStyle.setAlignment((short) 3);
        cellStyle.setDataFormat(format);

        this.measureStyleCache.put(s, cellStyle);
      }

    }
    else if (columnCell.hasPredicate()) {
      // Columns with a predicate use the same look as predicate rows but a separate cache, so the
      // two never share a style object.
      if (this.calculatedStyleCache.get(s) != null) {
        cellStyle = this.calculatedStyleCache.get(s);
      } else {
        cellStyle = this.workbook.createCellStyle();
        cellStyle.setFillPattern((short) 1);
        cellStyle.setVerticalAlignment((short) 1);
        cellStyle.setBottomBorderColor((short) 54);
        cellStyle.setTopBorderColor((short) 54);
        cellStyle.setBorderBottom((short) 1);
        cellStyle.setBorderTop((short) 1);
        cellStyle.setFont(this.boldFont);
        cellStyle.setFillForegroundColor((short) 55);
        cellStyle.setAlignment((short) 3);
        cellStyle.setDataFormat(format);

        this.calculatedStyleCache.put(s, cellStyle);
      }

    }
    else
    {
      // The style map may give a suffix for the current key; appending it makes each colour
      // variant a separate cache entry for the same measure.
      String suffix = styleMap.get(styleMapKey);
      if (suffix != null)


        s = s + suffix;
      if (this.defaultStyleCache.get(s) != null) {
        cellStyle = this.defaultStyleCache.get(s);
      } else {
        cellStyle = this.workbook.createCellStyle();
        cellStyle.setFillPattern((short) 1);
        cellStyle.setVerticalAlignment((short) 1);
        cellStyle.setBottomBorderColor((short) 54);
        cellStyle.setTopBorderColor((short) 54);
        cellStyle.setBorderBottom((short) 1);
        cellStyle.setBorderTop((short) 1);
        cellStyle.setFont(this.bodyFont);
        cellStyle.setFillForegroundColor((short) 9);
        cellStyle.setAlignment((short) 3);
        cellStyle.setDataFormat(format);

        // GREEN, YELLOW and RED suffixes each replace the fill with their own palette index; any
        // other suffix keeps the default fill but still gets its own cache entry.
        if (suffix != null) {
          if (suffix.equals(GREEN))
            cellStyle.setFillForegroundColor((short) 17);
          else if (suffix.equals(YELLOW))
            cellStyle.setFillForegroundColor((short) 13);
          else if (suffix.equals(RED)) {
            cellStyle.setFillForegroundColor((short) 10);
          }
        }
        this.defaultStyleCache.put(s, cellStyle);
      }
    }

    return cellStyle;
  }

  /**
   * Returns a copy of base with the given data format, cloning it only the first time a base and
   * format pair is seen, so the shared base style is left unchanged.
   */
  private HSSFCellStyle formattedStyle(HSSFCellStyle base, short format) {
    // Example: base style index 21 with format 164 gives key "21:164".
    String key = base.getIndex() + ":" + format;
    HSSFCellStyle style = this.edgeStyleCache.get(key);
    if (style == null) {
      style = this.workbook.createCellStyle();
      style.cloneStyleFrom(base);
      style.setDataFormat(format);
      this.edgeStyleCache.put(key, style);
    }
    return style;
  }

  /**
   * Writes a finite number as a numeric cell so the number format applies; otherwise writes the
   * unformatted text, or an empty string when there is none.
   */
  private void setCellContent(HSSFCell hssfCell, CellContext columnIteration, CellContext rowIteration) {
    Number cellData = getCellNumber(columnIteration, rowIteration);
    String unformatted = getCellText(columnIteration, rowIteration, true);


    Double number = null;
    if (cellData != null) {
      number = cellData.doubleValue();
    }
    // Infinity and NaN are written as text, since they cannot be stored as a numeric cell.
    if ((number == null) || (number.isInfinite()) || (number.isNaN())) {
      HSSFRichTextString text = null;
      if (unformatted != null)
        text = new HSSFRichTextString(unformatted);
      else {
        text = new HSSFRichTextString("");
      }
      hssfCell.setCellValue(text);
    } else {
      // The raw double is stored and displayed through the cell style's format.
      hssfCell.setCellValue(number.doubleValue());
    }
  }

  /**
   * Returns the existing row or creates it. Several passes write into the same rows, for example
   * merged spans reaching rows written later, and calling createRow again on an existing index
   * would replace the row and drop its cells.
   */
  private HSSFRow getOrCreateRow(HSSFSheet sheet, int rownum) {
    HSSFRow row = sheet.getRow(rownum);
    if (row == null){
      row = sheet.createRow(rownum);
    }

    return row;
  }
}
