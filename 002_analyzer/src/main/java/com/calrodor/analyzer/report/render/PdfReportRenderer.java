package com.calrodor.analyzer.report.render;

import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.calrodor.analyzer.report.AxisCell;
import com.calrodor.analyzer.report.AxisField;
import com.calrodor.analyzer.report.ReportResult;
import com.calrodor.analyzer.report.ReportSpec;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;
import com.calrodor.analyzer.service.CVBaseAppContext;
import com.calrodor.analyzer.service.ChartSettings;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;

import java.awt.Color;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import mondrian.olap.Member;
import mondrian.olap.Property;

/**
 * PDF renderer implementation.
 */
public class PdfReportRenderer extends PivotTableHtmlRenderer  {
	
  /**
   * Created in writeDocument; the page, margin and available-size helpers below all read its page
   * size and margins.
   */
  private Document document;
  
  private PdfPTable bodyTable;
  
  private PdfPTable headerTable;
  
  /**
   * Holds the left x coordinate of the row-header block, as set from computeLeftOffset, not a
   * vertical position.
   */
  private float tableTop; 
  
  private PdfContentByte contentByte;
  /**
   * Width of the row-header and property columns that are repeated at the left of every page;
   * value columns are placed after it.
   */
  private float usedWidth;
  
  private HeaderFooter header;
  
  // Temp file where chart image is saved for this report
  File chartFile;
  
  // Computed column headerWidths 
  private float[] columnWidths;
  
  // Template for current page
  PdfTemplate template;
  
  // Page number of the current page
  int pageNumber;
  
  // PDF Export objects
  Image logoImage;
  Image coverImage;
  
  // Maximum columns to export 
  private static final int MAX_COLUMNS = 5000;
    
  // Cell Settings
  private static final float CELL_PADDING_BOTTOM = 5f;
  private static final float CELL_PADDING_SIDE = 3f;
  private static final float CELL_BORDER_WIDTH = 3f;
  
  // Min and max cell widths
  private static final float MIN_CELL_WIDTH = 40f;
  private static final float MAX_CELL_WIDTH = 95f;
  
  private static final float CELL_BORDER_THIN = 0.1f;

  // Colors
  private static final Color BORDER_COLOR = new Color(194, 194, 194);      
  private static final Color ATTRIBUTE_BACKGROUND = new Color(229, 229, 229); 
  private static final Color DERIVED_BACKGROUND = new Color(211, 211, 211); 
  private static final Color HEADER_BACKGROUND = new Color(252, 229, 45);      
  private static final Color SUBHEADER_BACKGROUND = new Color(255, 247, 214);      
  private static final Color VALUE_BACKGROUND = new Color(245, 245, 245); 
  static final Color WHITE = Color.WHITE;
  static final Color WHITE_BACKGROUND = Color.WHITE;
  private static final Color HIGHLIGHT_BACKGROUND = new Color(188, 233, 249); 
        
  // Fonts 
  private Font titleFont;
  Font coverFont;
  Font whiteFont;
  private Font sectionFont;
  private int fontSize = 9;
  Font normalFont;
  private Font boldFont;
  
  private BaseFont baseFont;
    
  /**
   * totalColumnCount must be set by the superclass constructor before the width array below is
   * sized from it.
   */
  public PdfReportRenderer(ReportResult result, AnalysisAreaManager manager) {
    super(result, manager);

    // Init the column width array    
    columnWidths = new float[totalColumnCount];
            
    // Load images
    coverImage = loadImage("renderer.pdf.cover.image");
    logoImage = loadImage("renderer.logo.image");  
    
    // User can provide a base font, initialize if one exists
    String fontPath = CVBaseAppContext.getInstance().getProperty("renderer.pdf.font.path");
    // The base font has to be loaded before the createFont calls below, which fall back to
    // Helvetica while it is null. A path that cannot be loaded aborts construction with a
    // RuntimeException.
    if(fontPath != null){
      try {
        // Identity-H encoding with embedding lets any glyph the font holds be written into the
        // PDF.
        baseFont = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, true);
      } catch(Exception e){
        throw new RuntimeException(localizationService.getString("RendererPDFFontException", fontPath), e);
      }      
    }
  
    // Create fonts
    normalFont = createFont(fontSize, Font.NORMAL, Color.BLACK);
    boldFont = createFont(fontSize, Font.BOLD, Color.BLACK);
    titleFont = createFont(16, Font.NORMAL, Color.BLACK);
    coverFont = createFont(36, Font.NORMAL, Color.WHITE);
    whiteFont = createFont(16, Font.NORMAL, Color.WHITE);
    sectionFont = createFont(14, Font.BOLD, Color.BLACK);
  }
  
  /**
   * Create a font at the specified size, style, and color.  Will create font for base font choice
   * item if one is set, otherwise will set a default font 
   */
  private Font createFont(int size, int style, Color color){
    Font font = null;
    if(baseFont != null){
      font = new Font(baseFont, size, style, color);
    } else {
      font = FontFactory.getFont("Helvetica", size, style, color);     
    }
    
    return font;
  }
 
  /**
   * Renderer method for PDF view.  write document, then finish render
   * 
   * @param stream
   */
  public void render(OutputStream stream){
    
    // The PDF is completely written and closed before finishRender runs.
    writeDocument(stream);

    finishRender();
  }

  /**
   * Output method for generating the PDF document.
   * <p/>
   * 1) get the PdfWriter for the document and set the ReportPdfEvents to it
   * 2) if no result show no data message
   * 3) if chart view then generate chart image
   * 4) if column and row counts are within the limits build the tables
   * 5) compute the table offset on the page
   * 6) if a chart image was generated add it on a new page
   * 7) Break table into chunks of rows and columns to fit on pages
   * 8) add the about section
   * 
   * @param stream
   */
  private void writeDocument(OutputStream stream) {
    // Landscape Letter: 792 points wide by 612 tall, before margins.
    document = new com.lowagie.text.Document(PageSize.LETTER.rotate());
    try {

      // Will use the report name as the headerSize name
      header = new com.lowagie.text.HeaderFooter(new com.lowagie.text.Phrase(reportSpec.getTitle(), titleFont), false);
      
      header.setBorderColorBottom(Color.black);
      // Bottom border only
      header.setBorderWidthTop(0f);
      header.setBorderWidthLeft(0f);
      header.setBorderWidthRight(0f);
      header.setBorderWidthBottom(2);
      header.setAlignment(Paragraph.ALIGN_LEFT);
      
      // The page-event handler is registered before open so it also receives the first page.
      PdfWriter writer = PdfWriter.getInstance(document, stream);
      writer.setPageEvent(new ReportPdfEvents(this));
      document.open();
      
      // Get the document itself
      contentByte = writer.getDirectContent();
      
      // Set header on document
      document.setHeader(header);
      
      // Set template for drawing page header and footers
      template = contentByte.createTemplate(100, 100);
      
      // Default bottomMargin (AFTER the footer) unless there is an image, then it is the height of that image
      float bottomMargin = document.bottomMargin() - 5f;
      // The bottom margin leaves room for the logo, so a 40-point-high logo gives 45 points. The
      // margins set below are what getAvailableWidth and getAvailableHeight read, so they must be
      // in place before the chart is sized or the tables are built.
      if(logoImage != null){
        bottomMargin = logoImage.getHeight()+5f;
      }
      
      // Adjust margins to not overlap headers and footers
      document.setMargins(document.leftMargin() - 8f, document.rightMargin() - 8f, 
          document.topMargin() - 5f, bottomMargin);
      
      // If no result return
      if (result.isEmptyResult()) {
        // An empty result still gets a page and the about section; no chart or table is attempted.
        document.newPage();
        document.add(new Paragraph("This report has no data."));
      } else {
        
        if(reportSpec.getReportTypeEnum() == ReportTypeEnum.CHART){
          // The chart is rendered in pixels, and at 96 pixels per inch a 720-point area becomes
          // 960 pixels. The image is scaled back to points when it is added below.
          try {
            // Generate the chart for output
            ChartSettings settings = new ChartSettings(
                Math.round(getAvailableWidth()*4f/3f), //Multiply by (4/3) to scale back to proper size 
                Math.round(getAvailableHeight()*4f/3f), reportSpec.getChartType(), reportSpec.getChartOptions());
            ChartRenderer renderer = new ChartRenderer(result, manager, settings);
            // The writer's text is discarded; only the returned image file is used.
            PrintWriter writer2 = new PrintWriter(new StringWriter());
            chartFile = renderer.writeChartImage(writer2);
          } catch (Exception e) {
            log.error(e.toString(), e);
            // A chart failure aborts the whole export rather than producing a PDF without the
            // chart.
            throw new RuntimeException(e);
          }
        }

        // Check against our largest possible column and row setting
        if(totalColumnCount <= MAX_COLUMNS && getTotalRowCount() <= maxExportRows){
          // Compute tables data  
          buildTables();
        }
        
        // Check if much whitespace and adjust the table offset to compensate
        tableTop = computeLeftOffset();
        
        // If chart, show page now; Otherwise table will show it
        if (chartFile != null) {
          // The image is read from the temp file here, so the file can be deleted once the image
          // is added.
          Image chartImage = Image.getInstance(chartFile.getAbsolutePath());
          
          // Always print chart on new page
          document.newPage();
          
          // Fits the pixel-sized chart back into the available area in points, undoing the 4/3
          // factor above.
          chartImage.scaleAbsolute(Math.round(getAvailableWidth()), Math.round(getAvailableHeight()));
          document.add(chartImage);
          // A file that cannot be deleted is only logged; the export still completes.
          if (!chartFile.delete()) {
            log.warn("Unable to delete temp email chart file: " + chartFile.getAbsolutePath());
          }
        } 

        // Build and write pages for table
        writeTables();
      }
      
      // Call report about page
      addAboutSection();
      
    } catch (DocumentException e) {
      log.error(e.toString(), e);
      throw new RuntimeException(e);
    }        
    
    // Closing flushes the remaining PDF output to the stream.
    document.close();
  }

  /**
   * Add about section of the report.
   */
  private void addAboutSection() {
    // The about section always starts on its own page and is also written for empty results.
    document.newPage();
    document.add(new Paragraph(localizationService.getString("RendererAboutReport"), sectionFont));      
    document.add(new Paragraph("\n"));
    for(NameValuePair about : getAboutEntries()){
      document.add(new Phrase(about.name, normalFont));
      // Entries without a value print the name alone.
      if(about.value != null){
        document.add(new Phrase(about.value, normalFont));
      }
      document.add(new Phrase("\n"));
    }
    
    document.add(new Phrase("\n"));
    document.add(new Paragraph(localizationService.getString("RendererFilterSummary"), sectionFont));      
    document.add(new Paragraph("\n"));
    for (String summary : getFilterSummaries()) {
      document.add(new Paragraph(summary, normalFont));
    }
      
    document.add(new Paragraph("\n"));
    document.add(new Phrase(localizationService.getString("RendererFieldsUsed"), sectionFont));
    
    // List each field from fields section of the DOM
    for(Attribute attribute : reportSpec.getColumnAttributes()){
      addAttributeSection(reportSpec, attribute);      
    }
    for(Attribute attribute : reportSpec.getRowAttributes()){
      addAttributeSection(reportSpec, attribute);      
    }
    for(Measure measure : reportSpec.getVisibleMeasures()){
      
      // Only VALUE measures get a formula; the others pass null and so print no original-name
      // line.
      String formula = null;
      if(measure.getMeasureTypeEnum() == MeasureTypeEnum.VALUE){
        formula = describeMeasure(measure);
      } 
      
      addFieldDescription(getMeasureLabel(measure), formula, getMeasureDescription(measure)); 
    }    
  }
  
  /**
   * Adds the description of an attribute if help exists for it.
   * 
   * @param spec
   * @param attribute
   */
  private void addAttributeSection(final ReportSpec spec, final Attribute attribute){
    // Attributes with no help entry are left out of the field list entirely.
    AttributeHelp attributeHelp = manager.getAttributeHelp(result.getReportDefinition(), spec.getCube(), attribute.getFormula());
    if(attributeHelp != null){
      // The first formatFieldName call gives the shown name, and the second fills the
      // original-name slot.
      addFieldDescription(formatFieldName(attribute.getFormula(), false), formatFieldName(attribute.getFormula(), true), 
          attributeHelp.getPresentationFieldHelp().getDisplayDescription()); 
    }  
  }
  
  /**
   * It list the attribute name, original name and attribute description.
   */
  private void addFieldDescription(String name, String origName, String description){
    
    // Add field name
    document.add(new Phrase("\n\n"+name+"\n", normalFont));
    
    // A null original name omits the whole original-name line.
    if(origName != null){
      document.add(new Phrase(localizationService.getString("dlgEditColumnOrigName")+":", normalFont));
      document.add(new Phrase(origName+"\n", normalFont));
    }
    
    document.add(new Phrase(localizationService.getString("RendererDescription"), normalFont));
    
    // Show help or unknown message if no help
    document.add(new Phrase(description == null ? localizationService.getString("RendererNoDescription") : description, normalFont));  
  }
  
  /**
   * Adjust the size of the font to an acceptable range based on the actual labels provided.
   *
   */
  private void fitFontSize(){
    // Steps the font down from 9 points until the row-header labels plus one sample value width
    // per value column fit the available width. measureTextWidth clamps each width, so every value
    // column costs between 46.2 and 101.2 points. If no size fits, the loop ends with the fonts at
    // 3 points.
    float width = 0f;
    
    fontSize = 9;
    
    // Each pass replaces normalFont and boldFont, so buildTables uses the last size tried.
    while(fontSize >= 3){
      // Create the fonts for output    
      normalFont = createFont(fontSize, Font.NORMAL, Color.BLACK);
      boldFont = createFont(fontSize, Font.BOLD, Color.BLACK);
      
      // Reset the width for this reiteration
      width = 0f;
      
      // Check each actual row
      for (int i = 0; i < rowHeaderLevelCount; i++) {          
        // Row-header level names are read from the column member list, as in getRowHeight.
        width += measureTextWidth(formatFieldName(((AxisField) result.getColumnMemberList().get(i)).getName(), false).trim(), normalFont); 
        // Stops summing as soon as the width is exceeded; the font size is then reduced.
        if(width > getAvailableWidth()){
          break;
        }
      }
          
      // If row headers were not enough to blow available width, keep going with array headers
      if(!(width > getAvailableWidth())){
        
        // Check each actual column
        for(int i = 0; i < columnAxisCells.length && !isCancelled(); i++) {
          // Use a sample formatted number as the width of a value column
          width += measureTextWidth("$999,999,999.00", normalFont);
          if(width > getAvailableWidth()){
            break;
          }
        }       
        
        if(!(width > getAvailableWidth())){
          // Widths are acceptable, exit loop
          break;
        }
      }
      
      fontSize--;
    }
  }
  
  /**
   * Create the tables (header and data) for writing to the document.
   */
  private void buildTables(){
    
    // Nothing to build without columns
    if(totalColumnCount == 0){
      // headerTable and bodyTable stay null when there are no columns.
      return;
    }
    
    // Adjust font to acceptable range
    fitFontSize();
    
    // Use a sample formatted number to generate width for all cells
    float cellWidth = measureTextWidth("$999,999,999.00", normalFont);
    
    // Initialize column widths with the default value
    for(int i = 0; i < totalColumnCount; i++){
      // Every column starts at the width of the sample value. Only row-header and property columns
      // are widened below to fit their captions.
      columnWidths[i] = cellWidth;
    }
    
    // Create report header and table with proper number of columns
    headerTable = new PdfPTable(totalColumnCount);
    bodyTable = new PdfPTable(totalColumnCount);

    // Create column headerWidths
    for (int i = 0; i < columnHeaderRowCount && !isCancelled(); i++) {
      // Skip row if column header is for a set of indicators (measures)
      AxisField f = (AxisField) result.getRowMemberList().get(i);
      // Levels of the measures hierarchy get no title row.
      if (f.getHierarchy().isMeasures()) {
        continue;
      }
      PdfPCell cell;

      // If multiple axes, add an empty column for row headers first
      if (result.getAxisCount() > 1) {
        // A blank, borderless spacer over the row-header columns keeps the title above the value
        // columns.
        cell = createCell("", normalFont);        
        // Span over the appropriate number of row headers
        cell.setColspan(rowHeaderColumnCount);
        // No border for the empty cells
        cell.setBorderWidth(0f);
        headerTable.addCell(cell);
      }

      // Span over the array header
      // Add name with indicator groups label
      cell = createCell(formatFieldName(f.getName(),false), normalFont);
      // Span over the appropriate number of array headers
      cell.setBackgroundColor(HEADER_BACKGROUND);
      // One title cell covers all value columns.
      cell.setColspan(columnAxisCells.length);
      headerTable.addCell(cell);

      // Add each property caption for every array header
      for (Property property : getLevelProperties(f)) {
        if (result.getAxisCount() > 1) {
          cell = createCell("", normalFont);
          // Span over the appropriate number of row headers
          cell.setColspan(rowHeaderColumnCount);
          cell.setBorderWidth(0f);
          headerTable.addCell(cell);
        }

        cell = createCell(property.getCaption(), normalFont);
        // Span over the appropriate number of array headers
        cell.setColspan(columnAxisCells.length);
        cell.setBackgroundColor(SUBHEADER_BACKGROUND);
        headerTable.addCell(cell);
      }
    }

    // For crosstabs without column header rows,
    // add row headers to the header area
    if (columnHeaderRowCount == 0 && result.getAxisCount() > 1) {

      String rowHeaderLabel;
      // columnCount walks left to right over each level and its property columns, in the same
      // order the cells are added. Each width is the larger of the sample and the caption, so a
      // 70-point label over a 50-point sample takes 70.
      int columnCount = 0;
      for (int i = 0; i < rowHeaderLevelCount; i++) {

        AxisField f = (AxisField) result.getColumnMemberList().get(i);
        rowHeaderLabel = formatFieldName(f.getName(), false).trim();

        // Set basic column sizes for this column
        columnWidths[columnCount] = Math.max(cellWidth, measureTextWidth(rowHeaderLabel, normalFont)) ;
        // This branch runs only when columnHeaderRowCount is 0, and the last-row branch below only
        // when it is positive, so usedWidth is summed once.
        usedWidth += columnWidths[columnCount++];
        
        PdfPCell cell = createCell(rowHeaderLabel, normalFont);        
        cell.setBackgroundColor(HEADER_BACKGROUND);
        headerTable.addCell(cell);

        // Include Properties in the row header area as well
        for (Property property : getLevelProperties(f)) {
          
          // Set basic column sizes for this column
          columnWidths[columnCount] = Math.max(cellWidth, measureTextWidth(property.getCaption(), normalFont));
          usedWidth += columnWidths[columnCount++];
          cell = createCell(property.getCaption(), normalFont);
          cell.setBackgroundColor(SUBHEADER_BACKGROUND);
          headerTable.addCell(cell);
        }
      }
    }
    

    for (int r = 0; r < columnHeaderRowCount; r++) {

      // Output the row headers for that row and a corresponding empty cell for
      // all the property headers (if appropriate)
      if (result.getAxisCount() > 1) {
        PdfPCell cell;

        // If last row, print names
        if (r == columnHeaderRowCount - 1) {
          // Only the last column-header row carries the row-header names and sets their widths;
          // earlier rows get a spacer.
          String rowHeaderLabel;
          int columnCount = 0;
          for (int i = 0; i < rowHeaderLevelCount; i++) {
            AxisField f = (AxisField) result.getColumnMemberList().get(i);
            rowHeaderLabel = formatFieldName(f.getName(), false).trim();
            
            // Set basic column sizes for this column
            columnWidths[columnCount] = Math.max(cellWidth, measureTextWidth(rowHeaderLabel, normalFont)) ;
            usedWidth += columnWidths[columnCount++];
            
            cell = createCell(rowHeaderLabel, normalFont);
            cell.setBackgroundColor(HEADER_BACKGROUND);
            headerTable.addCell(cell);

            for (Property property : getLevelProperties(f)) {
              // Set basic column sizes for this column
              columnWidths[columnCount] = Math.max(cellWidth, measureTextWidth(property.getCaption(), normalFont));
              usedWidth += columnWidths[columnCount++];
              
              cell = createCell(property.getCaption(), normalFont);
              cell.setBackgroundColor(SUBHEADER_BACKGROUND);
              headerTable.addCell(cell);
            }
          }
        } else {
          cell = createCell("", normalFont);
          // Span over the appropriate number of row headers
          cell.setColspan(rowHeaderColumnCount);
          // No border for the empty cells
          cell.setBorderWidth(0f);
          headerTable.addCell(cell);
        }
      }

      // Iterate through each array header and add a header cell
      for (int a = 0; a < columnAxisCells.length && !isCancelled(); a++) {
        PdfPCell cell;
        String label;

        final AxisCell columnAxisCell = columnAxisCells[a];
        
        // Sometimes axis cells are null
        if(columnAxisCell == null){
          // Null axis cells add no cell at all for this position.
          continue;
        }
        
        // Render sorted content
        int contentIndex = getSortedIndex(columnAxisCell, r);

        // The getRowIndex value is used as the colspan below. A value of -1 marks a position
        // already covered by an earlier span; adding a cell there would shift the rest of the row.
        int rowAlignment = columnAxisCell.getRowIndex(contentIndex);
        // A getColIndex value of -1 means this header row lies above the cell's deepest level.
        int v = columnAxisCell.getColIndex(contentIndex);

        // Add blank cell if not most detailed column header
        if (v == -1) {
          // Blank filler with no top border, so it merges with the cell above.
          cell = createCell("", normalFont);
          cell.setBackgroundColor(VALUE_BACKGROUND);
          cell.setBorderWidthTop(0f);
          headerTable.addCell(cell);
        } else if (rowAlignment == -1)
          continue; // Skip cells that are spanned over (their content is here)
        else { // Actual content

          label = formatCellValue(columnAxisCell, contentIndex,
              result.getRowMemberList());

          // Bold predicated headers spanning more than one column
          if (columnAxisCell.hasPredicate() || columnAxisCell.isPredicateOnly()) {
            // Only predicated cells whose column index is above 1 use the bold font.
            if(v <= 1){
              cell = createCell(label, normalFont);
            } else {
              cell = createCell(label, boldFont);
            }
            
          } else {
            cell = createCell(label,normalFont);
          }                                   
          cell.setBackgroundColor(VALUE_BACKGROUND);
          
          // Leave out the row cell above the property.
          if (v != -1) {
            cell.setBorderWidthBottom(0f);
          }

          // Set calculated measure cells to colspan 1 for
          // ease of display
          if (columnAxisCell.isMeasureAt(contentIndex)) {
             // Measure cells are highlighted and keep the default colspan of 1; all other cells
             // span rowAlignment columns.
             cell.setBackgroundColor(HIGHLIGHT_BACKGROUND);
          } else{
            // Span over the appropriate number of columns
            cell.setColspan(rowAlignment);
          }
                  
        // Center the cell contents
        cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
        headerTable.addCell(cell);
        }
      }

      // For each array header, add the property for this row
      for (Property property : getLevelProperties((AxisField) result
          .getRowMemberList()
          .get(r))) {
        // One extra header row per level property, aligned with the value headers above.
        PdfPCell cell;

        // Skip row headers for single indicator column groups
        if (result.getAxisCount() > 1) {          
          cell = createCell("", normalFont);
          // Span over the appropriate number of row headers
          cell.setColspan(rowHeaderColumnCount);
          // No border for the empty cells
          cell.setBorderWidth(0f);
          headerTable.addCell(cell);
        }

        // Iterate through each array header and add a header cell
        for (int a = 0; a < columnAxisCells.length; a++) {
          String label;
          final AxisCell columnAxisCell = columnAxisCells[a];
          // Sometimes axis cells are null
          if(columnAxisCell == null){
            continue;
          }
          int contentIndex = getSortedIndex(columnAxisCell, r);
          int rowAlignment = columnAxisCell.getRowIndex(contentIndex);
          int v = columnAxisCell.getColIndex(contentIndex);
          if (v == -1
              || columnAxisCell.hasPredicate()) {
            // Predicated cells, and cells above the deepest level, get a blank property cell.
            cell = createCell("", normalFont);
            cell.setBackgroundColor(VALUE_BACKGROUND);
            // No border for the empty cells
            cell.setBorderWidthTop(0f);
            // Leave out the row cell above the property.
            if (v != -1) {
              cell.setBorderWidthBottom(0f);
            }
            headerTable.addCell(cell);
          } else if (rowAlignment == -1)
            continue; // Skip cells that are spanned over (their content is here) 
          else {
            
            // Create the basic column cell
            label = columnAxisCell.getMembers()[contentIndex].getPropertyFormattedValue(property.getName());
            cell = createCell(label, normalFont);
                                    
            // Span over the appropriate number of columns
            cell.setColspan(rowAlignment);
            // Center the cell contents
            cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
            cell.setBackgroundColor(VALUE_BACKGROUND);
            headerTable.addCell(cell);
          }
        }
      }
    }
    
    // Set the total widths for the tables
    headerTable.setTotalWidth(columnWidths);
    // writeSelectedRows draws at absolute positions and needs a total width. Locking makes iText
    // use these widths as given instead of scaling them to the page.
    bodyTable.setTotalWidth(columnWidths);
    
    // Do not adjust width
    headerTable.setLockedWidth(true);
    bodyTable.setLockedWidth(true);
    
  }

  /**
   * Adds the cells of the given row to the body table and returns the height of that row.
   * 
   * @param rowIndex
   * @return
   */
  private float getRowHeight(int rowIndex) {
   
    // Each call grows bodyTable, and writeTables clears it with deleteBodyRows before each page.
    // With one axis, the row is just one summary cell per value column.
    if (result.getAxisCount() == 1) {

      // Check rowIndex here to deal with percentages and orientation
      assert (rowIndex == 0);

      // For each column, add a summary cell
      for (int c = 0; c < columnAxisCells.length && !isCancelled(); c++) {
        addSummaryCell(columnAxisCells[c], null);
      }

    } else if (result.getAxisCount() == 2) {

      PdfPCell cell;
      int first = 0;
      // Print row header labels and a summary cell for each column
      AxisCell rowAxisCell = rowAxisCells[rowIndex];
      for (int r = first; r < rowHeaderLevelCount; r++) {
        String label;
        int colAlignment = rowAxisCell.getColIndex(r);
        int rowAlignment = rowAxisCell.getRowIndex(r);
        // Levels with no column position add no cell.
        if (colAlignment == -1)
          continue;
        // Predicated rows take their colspan from countPropertyColumns instead, and they get no
        // property cells below.
        if (rowAxisCell.hasPredicate()) {
          colAlignment = countPropertyColumns(r);
        }
        // Span over the appropriate number of row headers
        // Blank out all but the top left summary cell
        if (rowAlignment == -1) {
          // This is the continuation of a vertically spanned label. It is left blank, with the top
          // border removed, and the bottom border removed except on the last data row, so the
          // group reads as one cell.
          cell = createCell("", normalFont);
          // No border above the attribute
          cell.setBorderWidthTop(0f);
          // Remove the bottom border unless this is the last row
          if(rowIndex != this.countDataRows() - 1){
            cell.setBorderWidthBottom(0f);            
          }
        } else {
          label = formatCellValue(rowAxisCell, r,
              result.getColumnMemberList()).trim();

          // Bold the label of predicated rows
          if (rowAxisCell.isPredicateOnly() || rowAxisCell.hasPredicate()) {
            cell = createCell(label,boldFont);            
          } else {
            cell = createCell(label, normalFont);
          }

          cell.setColspan(colAlignment);

          // When we're spanning multiple rows, don't print the bottom
          // of the cell.
          if(rowAlignment > 1){
            cell.setBorderWidthBottom(0f);
          }          
        }

        // Shade differently if a predicated row
        if (rowAxisCell.hasPredicate()) {
          cell.setBackgroundColor(ATTRIBUTE_BACKGROUND);
          // The blank continuation of a predicated row uses the value shade, not the attribute
          // shade.
          if(rowAlignment == -1)
            cell.setBackgroundColor(VALUE_BACKGROUND);
        } else {
          cell.setBackgroundColor(VALUE_BACKGROUND);
        }
       
        bodyTable.addCell(cell);
        // Add the properties for this row header member if applicable
        AxisField rowHeaderDim = (AxisField) result.getColumnMemberList().get(r);
        // Property cells are added only for non-predicated rows that have a member at this level.
        if (!rowAxisCell.hasPredicate()
            && rowAxisCell.getMembers()[r] != null) {
          Member rowHeaderDimMember = null;
          // Use this member to get properties from
          rowHeaderDimMember = rowAxisCell.getMembers()[r];
          // Add a cell for each property type
          for (Property property : getLevelProperties(rowHeaderDim)) {
            cell = createCell(rowHeaderDimMember.getPropertyFormattedValue(property.getName()), normalFont);
            cell.setBackgroundColor(VALUE_BACKGROUND);
            bodyTable.addCell(cell);
          }
        }
      }

      // Generate 1 summary cell for each column
      for (int c = 0; c < columnAxisCells.length && !isCancelled(); c++) {
        addSummaryCell(columnAxisCells[c], rowAxisCell);
      }
    }
    
    // The last row of bodyTable is the one just added. Its height depends on the total widths set
    // in buildTables.
    return bodyTable.getRowHeight(bodyTable.size()-1);
  }
  
  /**
   * Create a basic cell with formating for our output.
   * 
   * @param label
   * @return
   */
  private PdfPCell createCell(String label, Font font){
    
    PdfPCell cell = null;
    
    // A null label gives an empty cell instead of a phrase.
    if(label == null){
      cell = new PdfPCell();
    } else {
      cell = new PdfPCell(new com.lowagie.text.Phrase(label, font));
    }
    
    // Set cell padding
    cell.setPaddingBottom(CELL_PADDING_BOTTOM);
    cell.setPaddingLeft(CELL_PADDING_SIDE);
    cell.setPaddingRight(CELL_PADDING_SIDE);
    
    // Set cell basic border with and color
    cell.setBorderWidth(CELL_BORDER_THIN);
    cell.setBorderColor(BORDER_COLOR);
    
    return cell;
  }
  
  /**
   * Add new summary cell to the current row
   * 
   * @param axisCell
   * @param rowAxisCell
   */
  private void addSummaryCell(final AxisCell axisCell, final AxisCell rowAxisCell){
    PdfPCell cell;
    
    // rowAxisCell is null for single-axis results, so only the column cell decides bold and shade
    // there.
    String label = formatSummaryValue(axisCell, rowAxisCell, true);

    if ((rowAxisCell != null && rowAxisCell.hasPredicate())
        || axisCell.isPredicateOnly()) {
      cell = createCell(label, boldFont);
    } else {
      cell = createCell(label, normalFont);
    }
    // Right align the cell contents
    cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);

    // Shade differently if predicated
    if ((rowAxisCell != null && rowAxisCell.hasPredicate())
        || axisCell.hasPredicate()) {
      // For predicate-only columns, the derived shade set next overrides this one.
      cell.setBackgroundColor(ATTRIBUTE_BACKGROUND);
    }

    // If predicateOnly
    if (axisCell.isPredicateOnly()) {
      cell.setBackgroundColor(DERIVED_BACKGROUND);
    }
    bodyTable.addCell(cell);
  }

  /**
   * Write the main table body for the report
   */
  private void writeTables() {
    
    //Check if we have too many columns
    if(totalColumnCount > MAX_COLUMNS){
      // The column and row checks mirror the guard around buildTables. An oversized report
      // therefore returns here with a message instead of touching the unbuilt tables.
      document.newPage();
      document.add(new com.lowagie.text.Phrase(localizationService.getString("RendererPDFTooManyCols", String.valueOf(MAX_COLUMNS))));
      return;
    } 
    
    //Check if we are too wide
    if(usedWidth > getAvailableWidth()){
      // If the row-header block alone is wider than a page, no value column could be placed beside
      // it.
      document.newPage();
      document.add(new com.lowagie.text.Phrase(localizationService.getString("RendererPDFWidthTooWide") ));
      return;
    }
    
    //Check if we have too many rows
    if (getTotalRowCount() > maxExportRows) {
      document.newPage();
      document.add(new Phrase(localizationService.getString("RendererPDFTooManyRows", String.valueOf(maxExportRows))));
      return;
    }
    float rowHeight;
    float availableHeight;
    // The header table is redrawn on every page, so its height comes off each page's budget.
    float headerHeight = headerTable.getTotalHeight();
    
    // Create page for each set of rows 
    for(int row = 0; row < countDataRows();){
      int rowCount = 0;
      
      //Reset available height for the tables
      //Always need to write header table on the page
      availableHeight = getAvailableHeight() - headerHeight; 
      
      bodyTable.deleteBodyRows();
      bodyTable.setSkipFirstHeader(true);

      // Walk down resource and ask for resource height  
      while(availableHeight> 0 && row < countDataRows()){

        // Probing appends the row to bodyTable. Rows added past rowCount are not drawn and are
        // cleared on the next pass.
        rowHeight = getRowHeight(row);
        if(availableHeight - rowHeight < 0){
          // This row doesn't fit on the page; the next page starts with it
          break;
        } else {
          availableHeight -= rowHeight;          
        }
        
        //If there is still space (available height > 0) we can process the next row
        row++;          
        rowCount++;
      }
      
      // Stops the whole table; no rows after this message are printed.
      if(rowCount == 0){
        // Nothing will fit, row is too long
        document.add(new Phrase(localizationService.getString("RendererPDFFieldsTooLong")));
        break;
      }

      // Write our pages for this rowCount set
      writePages(rowCount);
    }
  }
  
  /**
   * Write as many pages as necessary to display the row chunk.
   * 
   * @param rowCount
   */
  private void writePages(final int rowCount){
   
    // Splits the value columns into page-wide segments, and each segment repeats the row-header
    // block of width usedWidth. For example, with 700 points available, usedWidth 100 and value
    // columns of 101.2, five columns reach 606. The sixth would reach 707.2, so it starts the next
    // page at 201.2. The closing segment is always written, because tableWidth never falls below
    // usedWidth.
    int index = rowHeaderColumnCount;     
    float tableWidth = this.usedWidth;

    // So long as there are columns, create pages
    for(int col = index; col < totalColumnCount; col++){

      // First condition is create a page because we went wide
      if(tableWidth <= getAvailableWidth() && (tableWidth + columnWidths[col] > getAvailableWidth())) {
        // Writes columns index up to col (exclusive), then starts the next segment with col.
        writePageSegment(rowCount, index, col);
        
        // Reset for the next ones all columns still remaining
        index = col;
        tableWidth = this.usedWidth+columnWidths[col];
        
      } else {        
        tableWidth += columnWidths[col];
      }
    }

    // If actual tables were processed add this last page
    if(tableWidth >= usedWidth){
         
      // Print the last page regardless 
      writePageSegment(rowCount, index, totalColumnCount);
    }
  }
  
  /**
   * Write the actual segment (page) given the starting and ending columns for width. 
   * 
   * @param rowCount
   * @param startColumn
   * @param endColumn
   */
  private void writePageSegment(final int rowCount, int startColumn, int endColumn){

    // Create new page
    document.newPage();

    // Get current offsets for left and top columns
    float rowTop = getTableTop();
    // The row-header block goes at the left offset, and the value segment follows usedWidth
    // further right. Both start at the same top, and body rows start where the header ended.
    float columnLeft = tableTop + this.usedWidth;

    // Always paint header filler data 
    float bottomOfHeader = headerTable.writeSelectedRows(0, rowHeaderColumnCount, 
        0, headerTable.size(), tableTop, rowTop, contentByte);
    // writeSelectedRows takes exclusive end indexes, so rows 0 to rowCount-1 are drawn.
    bodyTable.writeSelectedRows(0, rowHeaderColumnCount, 
        0, rowCount, tableTop, bottomOfHeader, contentByte);

    // Write the body segment rows as normal
    if (totalColumnCount != rowHeaderColumnCount){
      // With only row-header columns there is no value segment to draw.
      headerTable.writeSelectedRows(startColumn, endColumn, 
          0, headerTable.size(), columnLeft, rowTop, contentByte);
      bodyTable.writeSelectedRows(startColumn, endColumn, 
          0, rowCount, columnLeft, bottomOfHeader, contentByte);     
    }  
  }
   

  /**
   * Helper method to get the total table top.  
   * These are the basic top offsets to start to write tables.
   * 
   * @return
   */
  private float getTableTop(){    
    // Leave room for any header text if exists
    return document.top() - header.getHeight();    
  }
  
  /**
   * Available height of the print area for content in iText scale.
   * 
   * @return
   */
  private float getAvailableHeight(){    
    // The page height here is 612 on rotated Letter, less the margins and the header band.
    return document.getPageSize().getHeight() 
      - document.topMargin() - document.bottomMargin() - header.getHeight();
  }
  
  /**
   * Available width of the print area for content in iText scale.
   * 
   * @return
   */
  final float getAvailableWidth(){
    return document.getPageSize().getWidth() 
      - document.leftMargin() - document.rightMargin();
  }

  /**
   * Utility method to measure the text value given the font of the content.  
   * It returns the width for this one value.
   * 
   * @param value
   * @param font
   * @return
   */
  private float measureTextWidth(final String value, final Font font){
    // The width is clamped to 40 to 95 points, then 3 points of padding are added on each side
    // plus 0.2. A 120-point label measures 101.2 and a 10-point one 46.2.
    float width = font.getBaseFont().getWidthPoint(value, font.getSize());
    
    width = (width < MIN_CELL_WIDTH) ? MIN_CELL_WIDTH : width;
    width = width > MAX_CELL_WIDTH ? MAX_CELL_WIDTH : width;
    
    return width+CELL_PADDING_SIDE+CELL_PADDING_SIDE+.2f;
  }
  
  /**
   * Returns the current page number.
   * 
   * @return
   */
  public int getPageNumber(){
    return pageNumber;
  }
  
  /**
   * Centers the table on the page when the sum of all column widths is narrower than the available
   * width; 400 points on a 792-point page gives 196. Otherwise the table starts at the left
   * margin. The sum covers every column, not just one page segment.
   */
  float computeLeftOffset() {
    float twidth = totalColumnWidth();
    if (twidth < getAvailableWidth()) {
      return (document.getPageSize().getWidth() - twidth)/2f;
    } else {
      return document.left();
    }
  }
  private float totalColumnWidth() {
    float twidth = 0;
    for (float col: columnWidths) {
      twidth += col;
    }
    return twidth;
  }
}
