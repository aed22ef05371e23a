/*
 * Renders a report grid as a paginated PDF with iText and writes it to an output stream. render
 * calls renderDocument, which picks the page size, installs the header and the page-event handler,
 * and adjusts the margins. For a non-empty result it adds any exported chart images and builds a
 * column-header table and a body table. writePages then fills pages row batch by row batch, and
 * writeColumnPages splits each batch sideways across pages. The cover, the footers and the closing
 * "about" pages come from the event handler and addMetadataPages, all sharing the document, fonts,
 * column widths and page-count template held in fields.
 */
package com.calrodor.analyzer.report.crosstab;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.calrodor.analyzer.report.QueryResultInfo;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.report.ReportLevel;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.OrientationEnum;
import com.calrodor.analyzer.schema.report.PageSetup;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;
import com.calrodor.analyzer.service.CVBaseAppContext;
import com.calrodor.analyzer.service.ChartSettings;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.util.ReportUtil;
import com.calrodor.commons.dsc.DscContentFactory;
import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.params.AParam;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.olap4j.OlapException;
import org.olap4j.metadata.Property;

/**
 * Builds on PivotTableRenderer, whose grid, reportDef, counts (totalColumnCount, rowLabelCount,
 * columnLabelCount, rowAttributeCount, columnAttributeCount) and column and row axes drive every
 * table this class writes.
 */
public class PdfReportRenderer extends PivotTableRenderer implements Serializable {
  private static final long serialVersionUID = 9091994968471754131L;
  // the iText document object
  private com.lowagie.text.Document document;
  // book keeping state for the current PDF page
  private PdfReportRenderer.PageState pageState;
  // one table for the column labels, one for the data
  private PdfPTable bodyTable;
  private PdfPTable headerTable;
  /**
   * Left x coordinate where the row-label columns are drawn; set by getCenteringOffset after
   * buildTables has filled columnWidths.
   */
  private float xOffset;
  // direct content of the writer, used to draw the tables
  private PdfContentByte contentCanvas;
  // total width of the row labels
  private float totalWidth;
  /**
   * Report-name header on content pages; its height is subtracted in getContentTop and
   * getContentHeight so tables start below it.
   */
  private HeaderFooter header;
  /**
   * Temporary chart image files written by ReportExporter for JSON reports; each is deleted once
   * added to the document.
   */
  File[] chartFiles;

  /**
   * One width in points per grid column, sized to totalColumnCount in the constructor and filled
   * in buildTables; read by writeColumnPages and by the centering calculation.
   */
  private float[] columnWidths;
  /**
   * Placeholder drawn after "Page N of " in every footer; its digits are written only in
   * onCloseDocument, once the total is known.
   */
  private PdfTemplate pageCountTemplate;
  /**
   * Total page count excluding one page, set when the document closes; zero until then.
   */
  private int pageCount;

  /**
   * Optional footer and cover logo; when present its height sets the bottom margin in
   * renderDocument.
   */
  private Image logo;
  private Image coverImage;

  /**
   * Above this many columns the tables are not built and writePages prints a localized message
   * instead.
   */
  private static final int MAX_COLUMNS = 5000;

  /**
   * Cell padding and border settings applied to every cell by createCell.
   */
  private static final float PADDING_BOTTOM = 4f;
  private static final float PADDING_LEFT = 3f;
  private static final float PADDING_RIGHT = 3f;
  private static final float CELL_BORDER_WIDTH = .1f;
  private static final Color BORDER_COLOR = new Color(194, 194, 194);

  /**
   * Background for subtotal rows and summary data cells.
   */
  private static final Color GRAY_BACKGROUND = new Color(229, 229, 229);
  private static final Color MEDIUM_GRAY = new Color(211, 211, 211);
  private static final Color HEADER_YELLOW = new Color(252, 229, 45);
  private static final Color LIGHT_YELLOW = new Color(255, 247, 214);
  private static final Color CELL_BACKGROUND = new Color(245, 245, 245);

  private static final Color TEXT_COLOR_ACTIVE = Color.WHITE;
  private static final Color TEXT_COLOR_INACTIVE = Color.WHITE;
  private static final Color HIGHLIGHT_BLUE = new Color(188, 233, 249);

  private Font titleFont;
  private Font coverTitleFont;
  private Font coverSubtitleFont;
  private Font aboutHeadingFont;
  /**
   * Set by the fitFontSize loop; if no size fits, the fonts stay at size 3 while this field ends
   * at 2.
   */
  private int fontSize = 9;
  private Font bodyFont;
  private Font boldBodyFont;

  /**
   * Its issuer picks the About heading font and its consumer amount picks the cover title colour.
   */
  private PentahoDscContent dscContent;

  /**
   * Stays null unless renderer.pdf.font.path is configured, in which case createFont uses it
   * instead of Helvetica.
   */
  private BaseFont baseFont;

  /**
   * Prepares everything except the document itself: column-width storage, optional cover and logo
   * images, and fonts. A configured font file is loaded with Identity-H encoding and embedded so
   * Unicode labels display; any load failure becomes a RuntimeException carrying the localized
   * message and path.
   */
  public PdfReportRenderer(ReportGrid grid, AnalysisAreaManager areaManager) {
    super(grid, areaManager);
    columnWidths = new float[totalColumnCount];
    coverImage = loadImage("renderer.pdf.cover.image");
    logo = loadImage("renderer.logo.image");
    dscContent = DscContentFactory.getDscContent(new AParam(PdfReportRenderer.class));
    String fontPath = CVBaseAppContext.getInstance().getProperty("renderer.pdf.font.path");
    if (fontPath != null) {
      // Set the font to a font that can display unicode text.
      try {
        baseFont = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
      } catch (Exception e) {
        throw new RuntimeException(localization.getString("RendererPDFFontException", fontPath), e);
      }
    }
    // These must come after baseFont is set, because createFont reads it to decide between the
    // embedded font and Helvetica.
    bodyFont = createFont(9, Font.NORMAL, Color.BLACK);
    boldBodyFont = createFont(9, Font.BOLD, Color.BLACK);
    titleFont = createFont(16, Font.NORMAL, Color.BLACK);
    coverTitleFont = createFont(36, Font.NORMAL, Color.WHITE);
    coverSubtitleFont = createFont(16, Font.NORMAL, Color.WHITE);
    aboutHeadingFont = createFont(14, Font.BOLD, Color.BLACK);
  }

  /**
   * Uses the embedded base font when one was loaded, otherwise Helvetica at the same size, style
   * and colour.
   */
  private Font createFont(int size, int style, Color color) {
    Font font = null;
    if (baseFont != null) {
      font = new Font(baseFont, size, style, color);
    } else {
      // fall back to the built-in Helvetica
      font = FontFactory.getFont(FontFactory.HELVETICA, size, style, color);
    }
    return font;
  }

  /**
   * Wraps OlapException in an unchecked exception; the debug log runs only after the document has
   * been fully written.
   */
  public void render(OutputStream out) throws IOException {
    try {
      renderDocument(out);
    } catch (OlapException e) {
      throw new RuntimeException(e);
    }
    logReportDebug();
  }

  /**
   * Page size and orientation come from the report's page setup. A writer with page events is
   * attached before open so the cover is drawn. Margins are then tightened, and the content or a
   * no-data message is followed by the metadata pages. Closing the document is what fills in the
   * page-count template.
   */
  private void renderDocument(OutputStream out) throws IOException, OlapException {
    PageSetup setup = reportDef.getPageSetup();
    // LETTER is kept when the configured size matches no case.
    com.lowagie.text.Rectangle pageSize = com.lowagie.text.PageSize.LETTER;
    switch (setup.getPdfPageSize()) {
      case LETTER:
        pageSize = com.lowagie.text.PageSize.LETTER;
        break;
      case LEGAL:
        pageSize = com.lowagie.text.PageSize.LEGAL;
        break;
      case NOTE:
        pageSize = com.lowagie.text.PageSize.NOTE;
        break;
      case TABLOID:
        pageSize = com.lowagie.text.PageSize.TABLOID;
        break;
      case LEDGER:
        pageSize = com.lowagie.text.PageSize.LEDGER;
        break;
      case POSTCARD:
        pageSize = com.lowagie.text.PageSize.POSTCARD;
        break;
      case EXECUTIVE:
        pageSize = com.lowagie.text.PageSize.EXECUTIVE;
        break;
      case A_3:
        pageSize = com.lowagie.text.PageSize.A3;
        break;
      case A_4:
        pageSize = com.lowagie.text.PageSize.A4;
        break;
      case A_5:
        pageSize = com.lowagie.text.PageSize.A5;
        break;
      case B_4:
        pageSize = com.lowagie.text.PageSize.B4;
        break;
      case B_5:
        pageSize = com.lowagie.text.PageSize.B5;
        break;
    }
    // rotate swaps width and height, so a landscape A4 becomes 842 wide by 595 high.
    if (setup.getPdfOrientation() == OrientationEnum.LANDSCAPE) {
      pageSize = pageSize.rotate();
    }
    document = new Document(pageSize);
    // Tracks whether a page is open so writePages does not start an extra one per row batch.
    pageState = new PageState(document);

    try {
      // The false flag turns off iText's automatic page numbering in the header; numbering is
      // drawn by onEndPage instead.
      header = new HeaderFooter(new Phrase(reportDef.getReportName(), titleFont), false);
      // Only the bottom border is kept, 2pt wide, which draws a black rule under the title.
      header.setBorderColorBottom(Color.black);
      header.setBorderWidthTop(0);
      header.setBorderWidthLeft(0);
      header.setBorderWidthRight(0);
      header.setBorderWidthBottom(2f);
      header.setAlignment(HeaderFooter.ALIGN_LEFT);

      // The event handler must be registered before document.open, because onOpenDocument draws
      // the cover when the document opens.
      PdfWriter writer = PdfWriter.getInstance(document, out);
      writer.setPageEvent(new PdfReportRenderer.PdfPageEvents());

      document.open();
      contentCanvas = writer.getDirectContent();

      document.setHeader(header);

      // A 100 by 100 point template is large enough for the page-count digits written at close.
      pageCountTemplate = contentCanvas.createTemplate(100, 100);

      // With iText's default 36pt margins, left and right become 28, top 31, and bottom 31; with a
      // 40pt logo the bottom becomes 45 instead.
      float bodyMinWidth = 8;
      float headerMinHeight = 5;
      float footerMinHeight = document.bottomMargin() - 5;
      if (logo != null) {
        // leave room in the bottom margin for the logo footer
        footerMinHeight = logo.getHeight() + 5;
      }
      document.setMargins(
          document.leftMargin() - bodyMinWidth, document.rightMargin() - bodyMinWidth, document.topMargin() - headerMinHeight, footerMinHeight);

      // empty result: just say so
      if (grid.isEmptyResult()) {
        document.newPage();
        document.add(new Paragraph("This report has no data."));
      } else {
        boolean useImageCharts = true;
        // Chart export size is the content area scaled by 4/3: a 540-point content width gives an
        // export width of 720.
        if (reportDef.getReportTypeEnum() == ReportTypeEnum.JSON) {
          // scale the chart export to the page content area
          int exportWidth = Math.round(getContentWidth() * 4f / 3f);
          int exportHeight = Math.round(getContentHeight() * 4f / 3f);
          ChartSettings chartSettings = new ChartSettings(exportWidth, exportHeight, reportDef);

          PrintSettings printSettings = new PrintSettings(PrintSettings.Overflow.PAGE);

          ReportExporter exporter =
              new ReportExporter(grid, areaManager, chartSettings, printSettings);
          chartFiles = exporter.export();
          useImageCharts = true;
        }
        // if we have too many rows/columns, just print a message about it
        if (totalColumnCount > MAX_COLUMNS || computeTotalRows() > maxExportRows) {

        } else {
          buildTables();
        }

        // Must follow buildTables, since the offset depends on the summed column widths; with no
        // tables all widths are zero and the offset is half the page width.
        xOffset = getCenteringOffset();
        if (chartFiles != null) {
          if (useImageCharts) {
            // Add the chart image files to the pdf
            for (File chartFile : chartFiles) {
              Image img = Image.getInstance(chartFile.getAbsolutePath());
              document.newPage();
              img.scaleToFit(Math.round(getContentWidth()), Math.round(getContentHeight()));
              document.add(img);
            }
          } else {
            // Import the pages of the first chart file as PDF templates
            int pageMax = 0;
            PdfReader reader = new PdfReader(new FileInputStream(chartFiles[0]));
            PdfImportedPage page = null;
            for (pageMax = 0; pageMax < reader.getNumberOfPages(); ) {
              document.newPage();
              page = writer.getImportedPage(reader, ++pageMax);
              float offsetX = document.leftMargin() + 20;
              float offsetY = document.topMargin() + 20;
              contentCanvas.addTemplate(page, offsetX, offsetY);
            }
          }
          // Cleanup
          for (File chartFile : chartFiles) {
            if (!chartFile.delete()) {
              log.warn("Unable to delete temp email chart file: " + chartFile.getAbsolutePath());
            }
          }
        }
        // Table pages are written after the chart pages, so charts come first in the PDF.
        writePages();
      }
      addMetadataPages();
    } catch (DocumentException e) {
      log.error(e.toString(), e);
      throw new RuntimeException(e);
    }
    // Closing fires onCloseDocument, which writes the final page count into the template shown in
    // every footer.
    document.close();
  }

  /**
   * Three optional sections (about, filter summary, fields used), each hidden by its own property.
   * When all three are hidden no page is added; otherwise they share one new page in that order.
   */
  private void addMetadataPages() throws DocumentException {
    boolean hideAboutReport =
        CVBaseAppContext.getInstance().getBooleanProperty("renderer.metadata.hide.aboutThisReport", false);
    boolean hideFilterSummary =
        CVBaseAppContext.getInstance().getBooleanProperty("renderer.metadata.hide.filterSummary", false);
    boolean hideFieldsUsed =
        CVBaseAppContext.getInstance().getBooleanProperty("renderer.metadata.hide.fieldsUsed", false);
    if (hideAboutReport && hideFilterSummary && hideFieldsUsed) {
      return;
    }
    document.newPage();
    if (!hideAboutReport) {
      // The heading font depends on the issuer: bold black 14pt when an issuer exists, otherwise
      // the white 16pt cover subtitle font.
      if (dscContent.getIssuer() != null) {
        document.add(new Paragraph(localization.getString("RendererAboutReport"), aboutHeadingFont));
        document.add(new Paragraph("\n"));
      } else {
        document.add(new Paragraph(localization.getString("RendererAboutReport"), coverSubtitleFont));
        document.add(new Paragraph("\n"));
      }
      // Each entry prints its label, then its value only when non-null, then a line break.
      for (CellRenderer.LabelValue lv : getAboutReportEntries()) {
        document.add(new Phrase(lv.label, bodyFont));
        if (lv.value != null) {
          document.add(new Phrase(lv.value, bodyFont));
        }
        document.add(new Phrase("\n"));
      }
      document.add(new Phrase("\n"));
    }
    if (!hideFilterSummary) {
      document.add(new Paragraph(localization.getString("RendererFilterSummary"), aboutHeadingFont));
      document.add(new Paragraph("\n"));
      for (String s : getFilterSummary()) {
        document.add(new Paragraph(s, bodyFont));
      }
      document.add(new Paragraph("\n"));
    }

    if (!hideFieldsUsed) {
      // Descriptions are listed for column attributes, then row attributes, then measures, each
      // through addFieldDescription.
      document.add(new Phrase(localization.getString("RendererFieldsUsed"), aboutHeadingFont));
      for (Attribute attr : reportDef.getColumnAttributeList()) {
        addAttributeHelp(reportDef, attr);
      }
      for (Attribute attr : reportDef.getRowAttributeList()) {
        addAttributeHelp(reportDef, attr);
      }
      String origDisplayName = null;
      for (Measure measure : reportDef.getMeasures()) {
        // Only VALUE measures show an original display name; for other types the null makes
        // addFieldDescription omit that line.
        origDisplayName = measure.getMeasureTypeEnum() != MeasureTypeEnum.VALUE ? null :
            getMeasureDisplayLabel(measure);
        addFieldDescription(getMeasureName(measure), origDisplayName, getMeasureDescription(measure));
      }
    }
  }

  /**
   * Looks up help text by cube and attribute formula; attributes with no help entry are left out
   * of the list entirely. The label is passed twice, once as displayed and once with the flag set
   * to true for the original name.
   */
  private void addAttributeHelp(ReportDefinition report, Attribute attr) throws DocumentException {
    AttributeHelp ah =
        helpGenerator.getAttributeHelp(report.getCube(), attr.getFormula());
    if (ah != null) {
      addFieldDescription(getAttributeLabel(attr.getFormula(), false),
          getAttributeLabel(attr.getFormula(),true),
          ah.getPresentationFieldHelp().getDisplayDescription());
    }
  }

  /**
   * Writes a blank-line-separated block: label, an optional "original name" line, then the
   * description or the localized no-description text.
   */
  private void addFieldDescription(String fieldLabel, String origFieldLabel, String fieldDescription) throws DocumentException {
    document.add(new Phrase("\n\n" + fieldLabel + "\n", bodyFont));
    if (origFieldLabel != null) {
      document.add(new Phrase(localization.getString("dlgEditColumnOrigName") + ":", bodyFont));
      document.add(new Phrase(origFieldLabel + "\n", bodyFont));
    }
    document.add(new Phrase(localization.getString("RendererDescription"), bodyFont));
    document.add(new Phrase( fieldDescription != null ? fieldDescription : localization.getString("RendererNoDescription"), bodyFont));
  }

  /**
   * Shrinks the body fonts from 9pt down to 3pt until the scaled column widths fit the content
   * width. Each column's width is sampleWidth * size / DEFAULT_WIDTH, and sample width grows
   * linearly with font size. Example: ten columns of DEFAULT_WIDTH with an 80pt sample at 9pt
   * total 800 on a 540 page; at 6pt the sample is 53.3 and the total 533 fits. The replaced
   * bodyFont and boldBodyFont are then used by all later cells, footers and metadata pages.
   */
  private void fitFontSize(float[] colSizes) {
    float adjTableWidth = 0F;
    for (fontSize = 9; fontSize >= 3; fontSize--) {
      bodyFont = createFont(fontSize, Font.NORMAL, Color.BLACK);
      boldBodyFont = createFont(fontSize, Font.BOLD, Color.BLACK);
      float sample = measureSampleWidth(bodyFont);
      adjTableWidth = 0;
      for (float size : colSizes) {
        adjTableWidth += (sample * size / DEFAULT_WIDTH);
        // Stops summing early once the running width already exceeds the page, since that size
        // cannot fit.
        if (adjTableWidth > getContentWidth()) {
          break;
        }
      }
      if (adjTableWidth <= getContentWidth()) {
        break;
      }
    }
  }

  /**
   * Fills headerTable with column-header rows in three passes: attribute labels, the crosstab
   * row-attribute labels, and member labels with their property rows. It then sets both tables to
   * the same locked column widths derived from the fitted font. The body table is left empty here;
   * addDataRow fills it batch by batch.
   */
  private void buildTables() throws DocumentException, IOException, OlapException {
    // With no columns both tables stay null and no widths are computed.
    if (totalColumnCount == 0) {
      return;
    }
    float[] colSizes = computeColumnWidths();
    fitFontSize(colSizes);
    headerTable = new PdfPTable(totalColumnCount);
    bodyTable = new PdfPTable(totalColumnCount);

    // One label row per non-measure column attribute, plus one row per property of that level;
    // stops early if the request is cancelled.
    for (int row = 0; row < columnAttributeCount && !reportDef.getRequestTimer().isCancelled(); row++) {
      ReportLevel level = (ReportLevel) grid.getColumnHeaders().get(row);
      if (level.getHierarchy().isMeasures()) {
        continue;
      }
      // drilldown column labels
      if (grid.getAxisCount() > 1) {
        PdfPCell cell = createCell("", bodyFont, null);
        cell.setColspan(rowLabelCount);
        cell.setBorderWidth(0f);
        headerTable.addCell(cell);
      }
      // The attribute label spans every data column (columnAxes.length) as a single yellow band.
      PdfPCell cell = createCell(getAttributeLabel(level.getName(), false), bodyFont, null);
      cell.setBackgroundColor(HEADER_YELLOW);
      cell.setColspan(columnAxes.length);
      headerTable.addCell(cell);

      // properties for drilldown columns
      for (Property prop : getCellProperties(level)) {
        if (grid.getAxisCount() > 1) {
          //add leading empty labels
          cell = createCell("", bodyFont, null);
          cell.setColspan(rowLabelCount);
          cell.setBorderWidth(0f);
          headerTable.addCell(cell);
        }

        cell = createCell(prop.getCaption(), bodyFont, null);
        cell.setColspan(columnAxes.length);
        cell.setBackgroundColor(LIGHT_YELLOW);
        headerTable.addCell(cell);
      }
    }

    // Add column headers for the crosstab case
    if (columnAttributeCount == 0 && grid.getAxisCount() > 1) {
      for (int i = 0; i < rowAttributeCount; i++) {
        ReportLevel level = (ReportLevel) grid.getRowHeaders().get(i);
        PdfPCell cell = createCell(getAttributeLabel(level.getName(), false).trim(), bodyFont, null);
        cell.setBackgroundColor(HEADER_YELLOW);
        headerTable.addCell(cell);
        for (Property prop : getCellProperties(level)) {
          cell = createCell(prop.getCaption(), bodyFont, null);
          cell.setBackgroundColor(LIGHT_YELLOW);
          headerTable.addCell(cell);
        }
      }
    }

    for (int row = 0; row < columnAttributeCount; row++) {
      // empty cells for drilldown columns
      if (grid.getAxisCount() > 1) {
        // Only the last column-header row carries the row-attribute labels over the row-label
        // columns; earlier rows get a blank spanning cell there.
        if (row == columnAttributeCount - 1) {
          for (int i = 0; i < rowAttributeCount; i++) {
            ReportLevel level = (ReportLevel) grid.getRowHeaders().get(i);
            PdfPCell cell = createCell(getAttributeLabel(level.getName(), false).trim(), bodyFont, null);
            cell.setBackgroundColor(HEADER_YELLOW);
            headerTable.addCell(cell);
            for (Property prop : getCellProperties(level)) {
              cell = createCell(prop.getCaption(), bodyFont, null);
              cell.setBackgroundColor(LIGHT_YELLOW);
              headerTable.addCell(cell);
            }
          }
        } else {
          PdfPCell cell = createCell("", bodyFont, null);
          cell.setColspan(rowLabelCount);
          cell.setBorderWidth(0f);
          headerTable.addCell(cell);
        }
      }
      for (int col = 0; col < columnAxes.length && !reportDef.getRequestTimer().isCancelled(); col++) {
        QueryResultInfo axis = columnAxes[col];
        if (axis == null) {
          continue;
        }
        // resolveSpanIndex maps this header row to a level position within the axis; the dimension
        // ordinal is used as the cell's column span and the level ordinal decides whether a cell
        // is needed.
        int queryLevelIndex = resolveSpanIndex(axis, row);
        int levelIndex = axis.getDimensionOrdinal(queryLevelIndex);
        int mayExpandIndex = axis.getLevelOrdinal(queryLevelIndex);
        // A level ordinal of -1 produces a filler cell whose top border is removed so it merges
        // visually with the cell above.
        if (mayExpandIndex == -1) {
          PdfPCell cell = createCell("", bodyFont, null);
          cell.setBackgroundColor(CELL_BACKGROUND);
          cell.setBorderWidthTop(0f);
          headerTable.addCell(cell);
        } else {
          // A dimension ordinal of -1 means an earlier cell's colspan already covers this column,
          // so no cell is added.
          if (levelIndex == -1) {
            continue;
          }
          String axisLabel = getMemberLabel(axis, queryLevelIndex, grid.getColumnHeaders());

          Image img = null;
          PdfPCell cell;
          // Aggregate labels at level ordinal above 1 are bold to mark subtotals.
          if ((axis.hasAggType() || axis.isAggregateOnly()) && mayExpandIndex > 1) {
            // Subtotals as bold
            cell = createCell(axisLabel, boldBodyFont, null);
          } else {
            cell = createCell(axisLabel, bodyFont, null);
          }

          cell.setBackgroundColor(CELL_BACKGROUND);
          if (mayExpandIndex != -1) {
            cell.setBorderWidthBottom(0f);
          }
          // Measure headers get a blue background and occupy one column; other labels span
          // levelIndex columns, e.g. a year over three month columns gets colspan 3.
          if (axis.isMeasureAt(queryLevelIndex)) {
            cell.setBackgroundColor(HIGHLIGHT_BLUE);
          } else {
            cell.setColspan(levelIndex);
          }

          cell.setHorizontalAlignment(Element.ALIGN_CENTER);

          headerTable.addCell(cell);
        }
      }

      // For each property of the column level, adds a row holding the property value under each
      // member. Missing levels and aggregated columns get empty cells.
      for (Property prop : getCellProperties((ReportLevel) grid.getColumnHeaders().get(row))) {
        // properties in merged column hierarchy
        // add extra empty cells if needed
        if (grid.getAxisCount() > 1) {
          PdfPCell cell = createCell("", bodyFont, null);
          cell.setColspan(rowLabelCount);
          cell.setBorderWidth(0f);
          headerTable.addCell(cell);
        }
        for (int col = 0; col < columnAxes.length; col++) {
          QueryResultInfo axis = columnAxes[col];
          if (axis == null) {
            continue;
          }
          int queryLevelIndex = resolveSpanIndex(axis, row);
          int levelIndex = axis.getDimensionOrdinal(queryLevelIndex);
          int mayExpandIndex = axis.getLevelOrdinal(queryLevelIndex);

          if (mayExpandIndex == -1 || axis.hasAggType()) {
            PdfPCell cell = createCell("", bodyFont, null);
            cell.setBackgroundColor(CELL_BACKGROUND);
            cell.setBorderWidthTop(0f);
            if (mayExpandIndex != -1) {
              cell.setBorderWidthBottom(0f);
            }
            headerTable.addCell(cell);
          } else {
            if (levelIndex == -1) {
              continue;
            }

            String axisLabel =
                ReportUtil
                    .getFormattedProperty(axis.getMembers()[queryLevelIndex], prop, nullValueText);
            PdfPCell cell = createCell(axisLabel, bodyFont, null);

            cell.setColspan(levelIndex);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBackgroundColor(CELL_BACKGROUND);
            headerTable.addCell(cell);
          }
        }

      }
    }

    // Widths use the fitted body font. The fill gives the sample width to any column beyond
    // colSizes, and the loop then overwrites the rest with the scaled sizes.
    float sample = measureSampleWidth(bodyFont);
    // default every column to the sample width
    Arrays.fill(columnWidths, sample);

    for (int i = 0; i < colSizes.length; i++) {
      columnWidths[i] = sample * colSizes[i] / DEFAULT_WIDTH;
    }
    // totalWidth ends up as the width of the row-label columns, which are repeated on every
    // horizontal page.
    for (int i = 0; i < rowLabelCount; i++) {
      totalWidth += columnWidths[i];
    }

    // Locked widths make writeSelectedRows use these exact point widths instead of computing its
    // own.
    headerTable.setTotalWidth(this.columnWidths);
    bodyTable.setTotalWidth(this.columnWidths);
    headerTable.setLockedWidth(true);
    bodyTable.setLockedWidth(true);
  }

  /**
   * Appends one data row to bodyTable and returns that row's height so writePages can check
   * whether it fits. A one-axis grid has a single row of data cells only. A two-axis grid first
   * adds the row-label cells and their property cells for rowAxes[row], then one data cell per
   * column axis.
   */
  private float addDataRow(int row) throws IOException, OlapException {
    if (grid.getAxisCount() == 1) {
      assert (row == 0);
      for (int col = 0; col < columnAxes.length && !reportDef.getRequestTimer().isCancelled(); col++) {
        addDataCell(columnAxes[col], null);
      }
    } else if (grid.getAxisCount() == 2) {
      QueryResultInfo rowAxis = rowAxes[row];
      for (int i = 0; i < rowAttributeCount; i++) {
        int mayExpandIndex = rowAxis.getLevelOrdinal(i);
        int levelIndex = rowAxis.getDimensionOrdinal(i);
        // A level ordinal of -1 adds no cell for this attribute.
        if (mayExpandIndex == -1) {
          continue;
        }
        // Adjust mayExpandIndex for use as colspan.
        if (rowAxis.hasAggType()) {
          mayExpandIndex = rowHeaderWidth(i);
        }

        PdfPCell cell;
        // A repeated member becomes a blank cell with no top border, and no bottom border unless
        // it is the last data row, so a run of equal labels looks like one merged block.
        if (levelIndex == -1) {
          cell = createCell("", bodyFont, null);
          cell.setBorderWidthTop(0f);
          if (row != dataRowCount() - 1) {
            cell.setBorderWidthBottom(0f);
          }
        } else {
          String label = getMemberLabel(rowAxis, i, grid.getRowHeaders()).trim();
          if (rowAxis.isAggregateOnly() || rowAxis.hasAggType()) {
            cell = createCell(label, boldBodyFont, null);
          } else {
            cell = createCell(label, bodyFont, null);
          }
          cell.setColspan(mayExpandIndex);
          // Members spanning more than one level drop their bottom border so they join the
          // continuation cells below.
          if (levelIndex > 1) {
            cell.setBorderWidthBottom(0f);
          }
        }
        // Subtotal label cells are gray, except continuation blanks, which keep the normal cell
        // background.
        if (rowAxis.hasAggType()) {
          // Subtotal rows get a gray background.
          cell.setBackgroundColor(GRAY_BACKGROUND);
          if (levelIndex == -1) {
            cell.setBackgroundColor(CELL_BACKGROUND);
          }
        } else {
          cell.setBackgroundColor(CELL_BACKGROUND);
        }
        bodyTable.addCell(cell);

        // Property cells follow each row label: blanks for continuations and values for ordinary
        // members; subtotal rows add no property cells.
        for (Property prop : getCellProperties((ReportLevel) grid.getRowHeaders().get(i))) {
          if (levelIndex == -1) {
            cell = createCell("", bodyFont, null);
            cell.setBackgroundColor(CELL_BACKGROUND);
            cell.setBorderWidthTop(0f);
            if (row != dataRowCount() - 1) {
              cell.setBorderWidthBottom(0f);
            }
            bodyTable.addCell(cell);
            continue;
          }

          if (!rowAxis.hasAggType() && rowAxis.getMembers()[i] != null) {
            String propValue = ReportUtil.getFormattedProperty(rowAxis.getMembers()[i], prop, nullValueText);
            cell = createCell(propValue, bodyFont, null);
            cell.setBackgroundColor(CELL_BACKGROUND);
            if (levelIndex > 1) {
              cell.setBorderWidthBottom(0f);
            }
            bodyTable.addCell(cell);

          }
        }
      }

      for (int col = 0; col < columnAxes.length && !reportDef.getRequestTimer().isCancelled(); col++) {
        addDataCell(columnAxes[col], rowAxis);
      }
    }
    // The height of the last row in the table is the row just added, since rows are only appended.
    return bodyTable.getRowHeight(bodyTable.size() - 1);
  }

  /**
   * A null label yields an empty cell. Otherwise the label becomes a paragraph, with an optional
   * icon loaded from iconPath appended right-aligned. Image decode failures become
   * RuntimeExceptions, and every cell gets the same padding and thin gray border.
   */
  private PdfPCell createCell(String label, Font font, String iconPath) {
    PdfPCell cell;
    if (label == null) {
      cell = new PdfPCell();
    } else {
      Paragraph para = new Paragraph(new Phrase(label, font));
      if (iconPath != null) {
        byte[] iconBytes = loadResource(iconPath);
        Image img;
        try {
          img = Image.getInstance(iconBytes);
          img.scaleAbsoluteHeight(img.getHeight());
          img.setAlignment(Element.ALIGN_RIGHT);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        para.add(new Chunk(img, 0, 0));
      }
      cell = new PdfPCell(para);
    }
    cell.setPaddingBottom(PADDING_BOTTOM);
    cell.setPaddingLeft(PADDING_LEFT);
    cell.setPaddingRight(PADDING_RIGHT);
    cell.setBorderWidth(CELL_BORDER_WIDTH);
    cell.setBorderColor(BORDER_COLOR);
    return cell;
  }

  /**
   * Adds one right-aligned value cell, bold for totals or aggregate-only columns; other cells may
   * carry a format-shortcut icon. Backgrounds are applied in order so later ones win: summary
   * gray, then medium gray for aggregate-only columns, then any conditional colour from
   * getCellColor.
   */
  private void addDataCell(QueryResultInfo axis, QueryResultInfo rowAxis) throws IOException {
    String label = getFormattedValue(axis, rowAxis);
    PdfPCell cell;
    if ((rowAxis != null && rowAxis.hasAggType()) || axis.isAggregateOnly()) {
      // Add a total cell

      cell = createCell(label, boldBodyFont, null);
    } else {
      String iconPath = excelIconPath(axis, rowAxis, reportDef.getFormatShortcut(getMeasureForCell(axis)));
      cell = createCell(label, bodyFont, iconPath);
    }
    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);

    // if either col or row is a subtotal:
    if (isSummaryCell(axis, rowAxis)) {
      cell.setBackgroundColor(GRAY_BACKGROUND);
    }
    if (axis.isAggregateOnly()) {
      cell.setBackgroundColor(MEDIUM_GRAY);
    }
    String bkgrd = getCellColor(axis, rowAxis);
    if (bkgrd != null) {
      cell.setBackgroundColor(ChartSettings.parseColor(bkgrd));
    }
    bodyTable.addCell(cell);
  }

  /**
   * Prints a single message page if there are too many columns, the row labels alone are wider
   * than the page, or there are too many rows. Otherwise it batches data rows to fit the page
   * height and hands each batch to writeColumnPages.
   */
  private void writePages() throws DocumentException, IOException, OlapException {
    if (totalColumnCount > MAX_COLUMNS) {
      document.newPage();
      document.add(new Phrase(localization.getString("RendererPDFTooManyCols", String.valueOf(MAX_COLUMNS))));
      return;
    } else if (totalWidth > getContentWidth()) {
      document.newPage();
      document.add(new Phrase(localization.getString("RendererPDFWidthTooWide")));
      return;
    } else if (computeTotalRows() > maxExportRows) {
      document.newPage();
      document.add(new Phrase(localization.getString("RendererPDFTooManyRows", String.valueOf(maxExportRows))));
      return;
    }

    int dataRow = 0;
    while (dataRow < dataRowCount()) {
      // how many rows we can fit on a page
      pageState.ensurePageOpen();
      // space left for data rows below the column headers
      float remainingHeight = getContentHeight() - headerTable.getTotalHeight();

      int pageRows = 0;
      // Clearing the previous batch restarts the body rows at index 0, matching the 0..pageRows
      // range passed to writeSelectedRows.
      bodyTable.deleteBodyRows();
      bodyTable.setSkipFirstHeader(true);
      // Example: 400 points free and 30-point rows gives 13 rows (390 points). The 14th row is
      // added but, as 30 exceeds the 10 left, it is not counted, and dataRow is not advanced, so
      // that row is rebuilt at the start of the next batch.
      while (remainingHeight > 0 && dataRow < dataRowCount()) {
        float rowHeight = addDataRow(dataRow);
        if (rowHeight > remainingHeight) {
          break;
        }
        remainingHeight -= rowHeight;
        pageRows++;
        dataRow++;
      }

      // A batch with no rows means a single row is taller than the page; a message is added and
      // rendering stops.
      if (pageRows != 0) {
        writeColumnPages(pageRows);
      } else {
        document.add(new Phrase(localization.getString("RendererPDFFieldsTooLong")));
        return;
      }

    }
  }

  /**
   * Splits the current batch across pages by width; each page repeats the row-label columns and
   * takes as many following data columns as fit. Example: content width 540, row labels 100, data
   * columns 150 each: after two columns the width is 400, the third would make 550, so the first
   * page gets two columns and the next starts at 250.
   */
  private void writeColumnPages(int pageRows) throws DocumentException {
    int startCol = rowLabelCount;
    float pageWidth = totalWidth;

    for (int col = startCol; col < totalColumnCount; col++) {
      if (pageWidth <= getContentWidth() && pageWidth + columnWidths[col] > getContentWidth()) {
        // pageWidth - columnWidth was <= contentWidth, but is no more
        writePage(pageRows, startCol, col);
        startCol = col;
        pageWidth = totalWidth + columnWidths[col];
      } else {
        pageWidth += columnWidths[col];
      }
    }

    // Writes the remaining columns from startCol to the end on a final page.
    if (pageWidth >= totalWidth) {
      writePage(pageRows, startCol, totalColumnCount);
    }
  }

  /**
   * Draws one page at absolute positions. The header and body rows for the row-label columns go at
   * xOffset, and writeSelectedRows returns the y below the header rows, where the body starts.
   * Data columns startCol (inclusive) to endCol (exclusive) are drawn to the right of the labels
   * at xOffset + totalWidth.
   */
  private void writePage(int pageRows, int startCol, int endCol) throws DocumentException {
    document.newPage();
    float yPos = getContentTop();
    float endX = xOffset + totalWidth;
    // first write the rowLabelCount columns
    float bodyTop = headerTable.writeSelectedRows(0, rowLabelCount, 0, columnLabelCount, xOffset, yPos, contentCanvas);
    bodyTable.writeSelectedRows(0, rowLabelCount, 0, pageRows, xOffset, bodyTop, contentCanvas);
    // then the data columns, if there are any besides the row labels
    if (totalColumnCount != rowLabelCount) {
      headerTable.writeSelectedRows(startCol, endCol, 0, columnLabelCount, endX, yPos, contentCanvas);
      bodyTable.writeSelectedRows(startCol, endCol, 0, pageRows, endX, bodyTop, contentCanvas);
    }
    // Marks the page as used so the next row batch opens a fresh one.
    pageState.clearPageOpen();
  }

  /**
   * Top of the table area, just under the report-name header.
   */
  private float getContentTop() {
    return document.top() - header.getHeight();
  }

  /**
   * Page height minus both margins and the header, i.e. the vertical room for column headers plus
   * data rows.
   */
  private float getContentHeight() {
    return document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin() - header.getHeight();
  }

  private float getContentWidth() {
    return document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
  }

  /**
   * Width of a fixed 19-character run of X at the font's size; column sizes are expressed relative
   * to this unit through DEFAULT_WIDTH.
   */
  private float measureSampleWidth(Font font) {
    return font.getBaseFont().getWidthPoint("XXXXXXXXXXXXXXXXXXX", font.getSize());
  }

  /**
   * Only meaningful after render has closed the document.
   */
  public int getPageCount() {
    return pageCount;
  }

  /**
   * Centres the full table when it is narrower than the content area, otherwise uses the left
   * margin. Example: a 400-point table on a 612-point page starts at 106.
   */
  float getCenteringOffset() {
    float tableWidth = getTotalColumnWidth();
    if (tableWidth < getContentWidth()) {
      return (document.getPageSize().getWidth() - tableWidth) / 2f;
    } else {
      return document.left();
    }
  }

  private float getTotalColumnWidth() {
    float tableWidth = 0F;
    for (float width : columnWidths) {
      tableWidth += width;
    }
    return tableWidth;
  }

  /**
   * Reads an image name from configuration and loads it from under resources/; an empty or missing
   * property yields null, and decode failures become RuntimeExceptions.
   */
  Image loadImage(String key) {
    Image img = null;
    String image = CVBaseAppContext.getInstance().getProperty(key);
    if (!StringUtils.isEmpty(image)) {
      byte[] imageBytes = loadResource("resources/" + image);
      try {
        img = Image.getInstance(imageBytes);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return img;
  }

  protected String getExportByText() {
    return localization.getString("ANALYZER_EXPORT_BY") + " " + getCreatorName();
  }

  /**
   * Page events that read and write the outer renderer's fields: cover drawing on open, logo and
   * page-number footer on each later page, and the page total at close.
   */
  class PdfPageEvents extends PdfPageEventHelper {
    private boolean isCreatorVisible() {
      return !CVBaseAppContext.getInstance()
          .getBooleanProperty("renderer.metadata.hide.aboutThisReport.creator", false);
    }
    /**
     * Draws the first page as a cover unless renderer.pdf.cover.hide is set. The layout is a
     * full-width gray band with two white rules, placed relative to 5/7 of the page height, with
     * the title and optional creator line inside. Example: a 612-point-high page puts the band
     * bottom at about 367 and the lower rule at about 375.
     */
    public void onOpenDocument(PdfWriter writer, Document document) {
      if (CVBaseAppContext.getInstance().getBooleanProperty("renderer.pdf.cover.hide", false)) {
        return;
      }
      PdfContentByte canvas = writer.getDirectContentUnder();
      if (coverImage != null)  {
      // The cover image is stretched to A4 landscape size at the page origin on the under-canvas,
      // so the band and text are drawn over it.
      coverImage.scaleAbsolute(PageSize.A4.getHeight(),PageSize.A4.getWidth());
        coverImage.setAbsolutePosition(0,0);
        try {
          canvas.addImage(coverImage);
        } catch (DocumentException e) {
          throw new RuntimeException(e);
        }
      }

      String title = reportDef.getReportName();
      Chunk titleChunk = new Chunk(title, createFont(36, Font.NORMAL, Color.WHITE));
      float marginLeft = document.leftMargin();
      float marginRight = document.rightMargin();
      // Title width plus both margins is compared with the page width; a wider title makes the
      // band 138 points tall instead of 110 and uses the wrapped layout below.
      float titleWidth = ColumnText.getWidth(new Phrase(titleChunk)) + marginLeft + marginRight;
      float endOfPageHeight = document.getPageSize().getWidth();
      float greyBoxHeight = 110;
      if (titleWidth > endOfPageHeight) {
        greyBoxHeight = 138;
      }
      float endOfPageWidth = document.getPageSize().getHeight();
      float greyRectBottom = endOfPageWidth * 5f / 7f - 70;
      float boundingTop = endOfPageWidth * 5f / 7f - 62;
      float greyRectTop = greyRectBottom + greyBoxHeight - 10;

      canvas.setColorFill(Color.decode("#676767"));
      canvas.rectangle(0, greyRectBottom, endOfPageHeight, greyBoxHeight);
      canvas.fill();

      // Draw inner rectangle bounding
      canvas.setColorFill(Color.white);
      canvas.rectangle(0, boundingTop, endOfPageHeight, 2f);
      canvas.fill();
      canvas.rectangle(0, greyRectTop, endOfPageHeight, 2f);
      canvas.fill();

      PdfContentByte cb = writer.getDirectContent();
      cb.beginText();
      int pos = 0;

      cb.setFontAndSize(coverTitleFont.getBaseFont(), coverTitleFont.getCalculatedSize());
      if (dscContent.getConsumerAmount() > 0) {
        cb.setColorFill(TEXT_COLOR_ACTIVE);
      } else {
        cb.setColorFill(TEXT_COLOR_INACTIVE);
      }
      float xPos = 80;
      float yPos = endOfPageWidth * 5f / 7f - 8;
      ColumnText ct = new ColumnText(cb);
      // Long titles are set at 24pt in a ColumnText between greyRectTop - 8 and the lower rule,
      // with the 20pt creator text appended when visible; without a creator the top drops 15
      // points.
      if (titleWidth > endOfPageHeight) {
        Chunk cTitle = new Chunk(title, createFont(24, Font.NORMAL, Color.WHITE));
        Phrase phText = new Phrase(cTitle);
        float upper = greyRectTop - 8;
        if (isCreatorVisible()) {
          phText.add(new Chunk(getExportByText(), createFont(20, Font.NORMAL, Color.WHITE)));
        } else {
          upper = upper - 15;
        }
        ct.setSimpleColumn(phText, xPos, upper,
            endOfPageHeight - xPos, boundingTop, 24, Element.ALIGN_TOP);
        try {
          // A DocumentException from the column layout is swallowed, so text that does not fit is
          // dropped instead of failing the render.
          if (ColumnText.hasMoreText(ct.go())) {
            ct.go();
          }
        } catch (DocumentException e) {
          // Ignore, just squelch any additional text
          e.getMessage();
        }
      } else {
        // Short titles are drawn directly; with no creator line the title moves 15 points down to
        // stay centred in the band.
        if (!isCreatorVisible()) {
          yPos = yPos - 15;
        }
        // Add the report title
        cb.showTextAligned(PdfContentByte.ALIGN_LEFT, reportDef.getReportName(), xPos, yPos, 0);
        yPos = yPos - 25;
        cb.setFontAndSize(coverSubtitleFont.getBaseFont(), coverSubtitleFont.getCalculatedSize());
        cb.setColorFill(TEXT_COLOR_INACTIVE);
        // Add Creator info
        if (isCreatorVisible()) {
          cb.showTextAligned(PdfContentByte.ALIGN_LEFT, getExportByText(), xPos, yPos, 0);
        }
      }
      cb.endText();
      // Add the logo
      if (logo != null) {
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
        table.getDefaultCell().setBorderWidth(0F);
        table.addCell(new Phrase(new Chunk(logo, 0, 0)));
        table.setTotalWidth(getContentWidth());
        table.writeSelectedRows(0, -1, document.getPageSize().getWidth() * 3F / 7F, logo.getHeight() + 35, cb);
      }
    }

    /**
     * Skips page 1, the cover. Other pages get the logo in the left cell of a three-cell
     * borderless table and a "Page N of " label near the right edge. The page-count template is
     * placed right after the label so the total can be filled in later.
     */
    public void onEndPage(PdfWriter writer, Document document) {
      if (writer.getPageNumber() == 1) {
        return;
      }
      PdfContentByte cb = writer.getDirectContent();
      if (logo != null) {
        try {
        PdfPTable table = new PdfPTable(3);
        table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
        table.getDefaultCell().setBorderWidth(0F);
        table.addCell(new Phrase(new Chunk(logo, 0, 0)));
        PdfPCell noLinesCell = new PdfPCell();
        noLinesCell.setBorderWidth(0F);
        table.addCell(noLinesCell);
        noLinesCell = new PdfPCell();
        noLinesCell.setBorderWidth(0F);
        table.addCell(noLinesCell);

        table.setTotalWidth(getContentWidth());
        table.writeSelectedRows(0, -1, document.leftMargin(), logo.getHeight() + 5, cb);
        } catch (Exception e) {
          throw new ExceptionConverter(e);
        }
      }
      cb.setFontAndSize(bodyFont.getBaseFont(), bodyFont.getCalculatedSize());
      // The label text is fixed English; its measured width positions the template just after it,
      // e.g. "Page 3 of " then the total.
      String text = "Page " + writer.getPageNumber() + " of ";
      float textSize = bodyFont.getBaseFont().getWidthPoint(text, bodyFont.getSize());
      cb.beginText();
      // Draw the page number on the right
      float x = getContentWidth() + document.leftMargin() - 60;
      cb.showTextAligned(PdfContentByte.ALIGN_LEFT,
          text, x, document.bottomMargin() - 20, 0);
      cb.endText();
      cb.addTemplate(pageCountTemplate, x + textSize, document.bottomMargin() - 20);
    }

    /**
     * Runs on close and writes the total into the shared template, so every footer already drawn
     * shows it. The stored count is the writer's page number minus one, e.g. 8 gives "7".
     */
    public void onCloseDocument(PdfWriter writer, Document document) {
      pageCountTemplate.beginText();
      pageCountTemplate.setFontAndSize(bodyFont.getBaseFont(), bodyFont.getCalculatedSize());
      pageCountTemplate.setTextMatrix(0, 0);
      pageCount = writer.getPageNumber() - 1;
      pageCountTemplate.showTextAligned(PdfContentByte.ALIGN_LEFT,
          String.valueOf(pageCount), 0, 0, 0);
      pageCountTemplate.endText();
    }
  }


  /**
   * Remembers whether writePages has a page open so ensurePageOpen starts a new page only after
   * clearPageOpen has been called.
   */
  class PageState {
    private Document document;

    private boolean pageOpened;

    public PageState(Document document) {
      this.document = document;
    }

    public void ensurePageOpen() {
      if (pageOpened) {
        return;
      }
      document.newPage();
      pageOpened = true;
    }

    public void clearPageOpen() {
      pageOpened = false;
    }
  }

}
