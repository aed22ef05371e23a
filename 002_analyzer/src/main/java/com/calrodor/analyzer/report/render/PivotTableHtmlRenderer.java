/*
 * Renders a ReportResult as HTML for the browser in one of two ways. writePivotTable writes a
 * plain table of member unique names and formatted cell values straight from the result's
 * positions. render, through writeTable, writes the interactive pivot layout: an HTML comment
 * holding an XML status message, then nested tables for row-label headers, column headers, row
 * labels and data cells, with each data cell styled by writeDataCell. The constructor computes the
 * layout counts and axis contexts once, and every writer method reads them. Truncation limits the
 * cells written to about maxPivotCells, and checked write errors are rethrown unchecked through
 * sneakyThrow.
 */
package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.report.CellContext;
import com.calrodor.analyzer.report.LevelSortInfo;
import com.calrodor.analyzer.report.ReportResult;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.FormatShortcutEnum;
import com.calrodor.analyzer.schema.report.Link;
import com.calrodor.analyzer.schema.report.Message;
import com.calrodor.analyzer.schema.report.MessageType;
import com.calrodor.analyzer.schema.report.TruncateType;
import com.calrodor.analyzer.service.CVBaseAppContext;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.util.ReportHelper;
import com.calrodor.analyzer.util.XmlBinder;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import mondrian.olap.Cell;
import mondrian.olap.Member;
import mondrian.olap.Position;
import mondrian.olap.Property;
import mondrian.olap.Util;

/**
 * <code>PivotTableHtmlRenderer</code>...
 * Utility to render a ReportResult as an HTML table
 */
public class PivotTableHtmlRenderer extends AbstractChartRenderer {

	/**
	 * Fixed pixel width of each data column; table widths are this times the data column count, so
	 * 10 columns give a 1200px table.
	 */
	public static final int COLUMN_WIDTH_PX = 120;
	/**
	 * Cell budget tested by isTruncated and used to size the truncated layout; the constructor
	 * replaces it with the configured value or resets it to 2000.
	 */
	private int maxPivotCells = 2000;  // default
	// a minimum number of rows to display, even if we blow past the limit due to a lot of columns
	public static final int MIN_TRUNCATED_ROWS = 10;

	// max rows to render for export
	public int maxExportRows = 10000;

	/**
	 * Keys looked up in cellProperties by writeDataCell to pick a CSS class, an arrow image, a
	 * plain image or a link for a cell.
	 */
	public static String STYLE_KEY = "style";
	public static String GREEN = "green";
	public static String RED = "red";
	public static String YELLOW = "yellow";
	public static String ARROW_KEY = "arrow";
	public static String LINK_KEY = "link";
	public static String IMAGE_KEY = "image";
	
	// cache calculations which are otherwise called many times:
	CellContext columnAxisCells[];
	/**
	 * Contexts of the displayed rows, taken from the result's column axes, indexed by data row in
	 * the row-label and data sections.
	 */
	CellContext rowAxisCells[];
	/**
	 * Row-label levels plus, for two-axis results, the property columns of each column-member
	 * level; zero means there are no row labels and a single data row is written.
	 */
	int rowHeaderColumnCount;
	/**
	 * Number of header rows above the data, as worked out by countColumnAxisRows; truncation adds
	 * it to the data row count.
	 */
	int dataRowCount;
	int columnHeaderRowCount;
	int rowHeaderLevelCount;
	int totalColumnCount;
	int totalRowCount;
	/**
	 * Created lazily by getCellStyler, so reports without colour scales or data bars never build
	 * one.
	 */
	ConditionalFormatter cellStyler;

	public PivotTableHtmlRenderer(ReportResult r, AnalysisAreaManager avm) {
		// The superclass must set reportResult before the counts below can be taken from it.
		super(r, avm);

    // The layout fields are filled only when the spec names a cube; otherwise they keep their zero
    // and null defaults.
    if (r.getReportSpec().getCube() != null) {
      rowHeaderColumnCount = countRowHeaderColumns();
      dataRowCount = countColumnAxisRows();
      columnHeaderRowCount = countColumnHeaderRows();
      rowHeaderLevelCount = countRowHeaderLevels();
      // The result's row axes become the column contexts and its column axes the row contexts;
      // countDataColumns also uses getRowAxes().length, so the array length and the column count
      // agree.
      columnAxisCells = r.getRowAxes();
      rowAxisCells = r.getColumnAxes();
      // Runs after rowHeaderColumnCount and dataRowCount are set, because both totals are built
      // from them.
      totalColumnCount = getTotalColumnCount();
      totalRowCount = getTotalRowCount();
    }

    
    try {
    	// Integer.parseInt throws NumberFormatException both for a missing (null) property and for
    	// non-numeric text, so either case falls back to the default below.
    	maxPivotCells =  Integer.parseInt(CVBaseAppContext.getInstance().getProperty("renderer.browser.max.pivot.cells"));
    } catch (NumberFormatException e) { 
    	log.error("Unable to set value for renderer.browser.max.pivot.cells", e); 
    	maxPivotCells = 2000;
    }
    
    try {
    	// Parsed the same way as the cell limit; a missing or bad value falls back to 10000.
    	maxExportRows =  Integer.parseInt(CVBaseAppContext.getInstance().getProperty("renderer.export.max.rows"));
    } catch (NumberFormatException e) { 
    	log.error("Unable to set value for renderer.export.max.rows", e); 
    	maxExportRows = 10000;
    }
    

	}

	/**
	 * Counts row-label columns: one per row-header level, plus the properties of every
	 * column-member level when the result has two axes. For example, two levels with 1 and 2
	 * properties give 2 + 3 = 5.
	 */
	int countRowHeaderColumns() {
		int colCount = countRowHeaderLevels();
		// only count col members for matrixes
		if (reportResult.getAxisCount()==2) {
			for (LevelSortInfo levInfo : reportResult.getColumnMemberList()) {
				colCount += getLevelProperties(levInfo).size();
			}
		}
		return colCount;
	}

	/**
	 * @return the number of rows in the column axis.
	 */
	int countColumnAxisRows() {
		// Each level beyond the first adds two header rows; for a single level this starts at
		// zero.
		int levelCount = reportResult.getRowMemberList().size() - 1;
		assert levelCount >= 0;
		// Example: three levels, two axes, no properties gives 2*2 + 1 = 5 rows.
		int rowCount = levelCount * 2;
		// one extra row for matrixes or when filters are present
		if (reportResult.getAxisCount() == 2 || ! reportResult.isNoFilters()) {
      rowCount++;
		}
		for (LevelSortInfo definedLevel : reportResult.getRowMemberList()) {
      // Each displayed property of a level adds two more header rows.
      rowCount += getLevelProperties(definedLevel).size() * 2;
		}
		return rowCount;
	}
	/**
	 * @return the number of columns in the data area. Same as the number of row axes.	This is not the total number of columns
	 * 	displayed, because the row header columns are not included.
	 */
	int countDataColumns() {
		// With no column header rows there is no data column at all, whatever the axes hold.
		if (countColumnHeaderRows() == 0) {
			return 0;
		} else {
			return reportResult.getRowAxes().length;
		}
	}

	/**
	 * @return the number of rows in the data area. Same as the number of column axes. This is not the total number of rows displayed,
	 * 	because the column header rows are not included.
	 */
	int countDataRows() {
		// A single-axis result always shows exactly one data row.
		if (reportResult.getAxisCount() == 2) {
			return reportResult.getColumnAxes().length;
		} else {
			return 1;
		}
	}
  /**
   * Adds the row-label columns to the data columns, giving the full width in cells.
   */
  int getTotalColumnCount() {
      return rowHeaderColumnCount + countDataColumns();
  }

  /**
   * Adds the header rows to the data rows, giving the full height in cells.
   */
  int getTotalRowCount() {
      return dataRowCount + countDataRows();
  }  
  
  private ConditionalFormatter getCellStyler() {
  	if(cellStyler == null) {
  		cellStyler = new ConditionalFormatter(reportResult);
  	}
  	return cellStyler;
  }
  

	/**
	 * Writes a simple table of unique names and formatted values without truncation, property
	 * columns or conditional styling, and then calls cleanup.
	 */
	public void writePivotTable(Writer writer) {
		/*
		write out pivotTableData
		*/
		try {
			// The table attributes are written inside the open table tag, so the closing angle
			// bracket comes after writeTableAttributes.
			writer.append("<div id='pivotTable'><table ");
			writeTableAttributes(writer);
			writer.append(">");
			writer.append(Util.nl);

			// looping and getting positions here
			List<Position> rowPositions = reportResult.getRowPositions();
			// Stays null for single-axis results; it is read only in the branch guarded by
			// getAxisCount() > 1.
			List<Position> colPositions = null;
			if (reportResult.getAxisCount() == 2) {
				colPositions = reportResult.getColumnPositions();
			}

			// Number of header rows, one per depth of the row positions.
			final int rows = reportResult.getRowDepth();

			int slicerRowSpan = 0;
			if (reportResult.getAxisCount() == 2)  {
				slicerRowSpan = reportResult.getColumnDepth();
			}

			// Each iteration i writes the members at depth i across all row positions.
			for (int i=0; i<rows; i++) {
				writer.append("<tr class='columnHeaders'>");
				if (i==0 && reportResult.getAxisCount() > 1) {
					// The top-left corner cell is written once and spans every header row and the
					// column-label columns.
					writer.append("<td nowrap class='slicer' rowspan='"+rows+"' colspan='"+slicerRowSpan+"'>");
					writer.append("&nbsp;</td>");
				}

				for (int j=0; j<rowPositions.size(); j++) {
					Member hmember = rowPositions.get(j).get(i);
					int span=1;
					// Runs of adjacent positions holding the same member object at this depth
					// merge into one heading. For example, positions [A,x], [A,y], [B,x] at depth
					// 0 give A with colspan 2 and B with colspan 1. The comparison is by
					// reference.
					while ((j+1)<rowPositions.size() && rowPositions.get(j+1).get(i) == hmember) {
						span+=1;
						j++;
					}
					writer.append("<td class='columnheading' colspan='"+span+"'><div>");
					String strValue = com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(hmember.getUniqueName());
					writer.append(strValue);
					writer.append("</div></td>");
				}
				writer.append("</tr>");
				writer.append(Util.nl);
			}

			if (reportResult.getAxisCount() > 1) {
				// Two-axis results write one row per column position: its member names first, then
				// one value per row position, fetched by index.
				for (int y=0; y<colPositions.size(); y++) {
					writer.append("<tr class='rowHeaders'>");
					for (Member amem : colPositions.get(y)) {
						writer.append("<td nowrap class='subTotal'>" + com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(amem.getUniqueName()) + "</td>");
					}
					for (int x=0; x<rowPositions.size(); x++) {
						Cell cellS = reportResult.getCellByIndex(x, y);
						writeCellValue(writer, cellS);
					}
					writer.append("</tr>");
					writer.append(Util.nl);
				}
			} else {
				// Single-axis results write every value in one row.
				writer.append("<tr>");
				for (int x=0; x<rowPositions.size(); x++) {
					Cell cellS = reportResult.getCell(x);
					writeCellValue(writer, cellS);
				}
				writer.append("</tr>");
				writer.append(Util.nl);
			}
			writer.append("</table></div>");
			writer.append(Util.nl);
			cleanup();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	/**
	 * Writes one plain cell with the HTML-escaped formatted value.
	 */
	private void writeCellValue(Writer writer, Cell cellS) {
		try {
			writer.append("<td class='cells'><div>");
			String strCellValue = com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(cellS.getFormattedValue());
			writer.append(strCellValue);
			writer.append("</div></td>");
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}


	/**
	 * Writes one styled data cell. row and col become rowindex and colindex attributes and the
	 * drill-through coordinates. Either context may be null only as the caller allows; writeTable
	 * passes a null row context when there are no row labels.
	 */
	private void writeDataCell(Writer writer, int row, int col, CellContext columnAxisCell, CellContext rowAxisCell) {
		try {
			HtmlCell cell = new HtmlCell(columnAxisCell, rowAxisCell, formatCellValue(columnAxisCell, rowAxisCell, true));
			if (report.isDrillThroughEnabled()) {
				
				// Only cells that report canDrillThrough get the drill anchor; other cells render
				// plain even when drill-through is on.
				Cell drillCell = getDataCell(columnAxisCell, rowAxisCell);
				// check to see if this cell can drill
				if(drillCell != null && drillCell.canDrillThrough()){
					cell.setCustomStyle("<a href='javascript:drill(" + col + "," + row + ")'>");
				}
			}
			
			// check CellStyler props
			if(!cell.isSubTotal()) {
				FormatShortcutEnum format = report.getFormatShortcut(getMeasureName(columnAxisCell));		
				if(format == FormatShortcutEnum.NONE) {
					// set some precedence here 
					// 1 style
					// 2 arrow
					// 3 image
	        if (cellProperties.containsKey(STYLE_KEY)){
	          // A style property becomes a CSS class such as cell-style-green.
	          cell.addClass("cell-style-" + cellProperties.get(STYLE_KEY).toLowerCase());
	        }
	        if (cellProperties.containsKey(ARROW_KEY)){
	          cell.setImage("arrow-" + cellProperties.get(ARROW_KEY).toLowerCase() + ".gif");
	        }
	        // A plain image is used only when no arrow was set, so an arrow wins over an image.
	        if (!cell.hasImage() && cellProperties.containsKey(IMAGE_KEY)){
	          cell.setImage(cellProperties.get(IMAGE_KEY));
	        }
				}
        // Both the link and the drill anchor are stored in the same custom style, so when a cell
        // has both, the link is the one written.
        if (cellProperties.containsKey(LINK_KEY)){
          cell.setCustomStyle("<a target='_blank' href='" + com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(cellProperties.get(LINK_KEY)) + "'>");
        }				
				
				// The measure's format shortcut picks at most one visual: a background colour, a
				// trend-arrow image that replaces any earlier image, or a data-bar attribute
				// string stored as the tooltip.
				if (ReportHelper.isColorScale(format)){
					String color = getCellStyler().colorScaleFor(columnAxisCell.getMeasure(), getCellValue(columnAxisCell, rowAxisCell), format);
					cell.setInlineStyle("background-color: " + color + ";");
				}else if (ReportHelper.isTrendArrow(format)){
					cell.setImage(ConditionalFormatter.trendArrowFor(getCellValue(columnAxisCell, rowAxisCell), format));
				}else if (ReportHelper.isDataBar(format)){
					cell.setTooltip(getCellStyler().dataBarFor(columnAxisCell.getMeasure(), getCellValue(columnAxisCell, rowAxisCell), format));
				}
			}
			

			// Opening tag attributes are written in order: indexes, then inline style, then
			// classes, then the closing bracket.
			writer.append("<td ").append("colindex='" + col + "' ").append("rowindex='" + row + "'");

			cell.writeInlineStyle(writer);
			cell.writeClasses(writer).append(">");

			// Render the databar sized div
			if (cell.hasTooltip()){
				// The data-bar string from dataBarFor is inserted as raw attributes of an inner
				// div that sits behind the value.
				writer.append("<div class='databar-wrapper'><div " + cell.getTooltip() + ">&nbsp;</div>");
			}
			writer.append("<div align='right'>");
			if (cell.hasImage()) {
				// With an image the value and the image sit side by side in a borderless two-cell
				// table.
				writer.append("<table style='border-style: none;'><tr><td style='border-style: none; padding-right: 3px;'>");
			}
			
			// The custom style is an opening anchor tag; the matching close below is written only
			// when one was set.
			if(cell.hasCustomStyle()){
				writer.append(cell.getCustomStyle());
			}
			// The value comes from formatCellValue, called with true when the HtmlCell was built.
			writer.append(cell.getValue());
			
			if(cell.hasCustomStyle()){
				writer.append("</a>");
			}
			
			if (cell.hasImage()) {
				writer.append("</td><td style='border-style: none;'>");
				
				// Image names are looked up under images/report/ and HTML-escaped before being
				// written.
				writer.append("<img border='0' src='images/report/" + com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(cell.getImage()) + "'>");
				writer.append("</td></tr></tbody></table>");
			}
			writer.append("</div>");
			if (cell.hasTooltip()){
				writer.append("</div>");
			}			
			writer.append("</td>");
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}


	/**
	 * Writes the interactive layout and then calls cleanup, which also runs when the result is
	 * empty and only a status message is written.
	 */
	public void render(Writer writer) throws IOException {
		writeTable(writer);
		cleanup();
	}

	public boolean isTruncated() {
		// Compares the full grid, header cells included, with the budget. For example, 10 columns
		// by 250 rows is 2500 cells, which is over 2000.
		if (getCellCount() > maxPivotCells) {
			return true;
		} 
		return false;
	}

	protected int getCellCount() {
		// Computes the same product as the totals held in the fields, but recounts the data
		// columns and rows on every call.
		return (rowHeaderColumnCount + countDataColumns()) * (dataRowCount + countDataRows());
	}

	/**
	 * Builds the pivot layout as one outer table: a top row with the row-label headers and the
	 * column headers, and a bottom row with the row labels and the data cells. Every section uses
	 * the same datacols and datarows limits, so after truncation they stay aligned.
	 */
	private void writeTable(Writer writer) {
		try {
			if (reportResult.isEmptyResult()) {
				// An empty result writes only a status message keyed by its message id, with no
				// table.
				writeStatusMessage(writer, "reportNoDataMsg");
				return;
			}
		
			// Render the header xml message
			writer.append("<!-- ");
			
			// This message goes inside the HTML comment opened above, so the client can read
			// status and truncation without showing it.
			Message msg = new Message();
			
			final int cols = countDataColumns();
			final int rows = countDataRows();
			
			int fullColumnCount = cols + rowHeaderColumnCount;
			int fullRowCount = rows + dataRowCount;
						
			TruncateType truncateType = TruncateType.NONE;
			
			if(isTruncated()) {
				// Row truncation is used when, after the header rows, the budget still leaves at
				// least MIN_TRUNCATED_ROWS data rows with all columns kept. Example: 2000 cells,
				// 10 columns, 3 header rows gives 200 - 3 = 197, so ROW truncation with 200 total
				// rows.
				if (maxPivotCells / fullColumnCount - dataRowCount >= MIN_TRUNCATED_ROWS) {
					truncateType = TruncateType.ROW;
					// truncate rows, but keep all columns
					fullRowCount = maxPivotCells / fullColumnCount;
					
					// add one row to the max to account for the props row
					if(dataRowCount==1){
						fullRowCount++;
					}
					
				} else {
					// Otherwise the rows are cut to the minimum (BOTH) if there are more, and the
					// columns are cut to what the budget allows. Example: 500 columns, 3 header
					// rows and 50 rows give 13 rows and 2000/13 = 153 total columns.
					if (fullRowCount > (MIN_TRUNCATED_ROWS + dataRowCount) ) {
						fullRowCount = MIN_TRUNCATED_ROWS + dataRowCount;
						truncateType = TruncateType.BOTH;
					} else {
						truncateType = TruncateType.COL;
					}
					fullColumnCount = maxPivotCells / fullRowCount; 
				}
			}
			
			// Both limits include the header rows and label columns, which are subtracted here to
			// give the data-area sizes.
			final int datacols = fullColumnCount - rowHeaderColumnCount;
			final int datarows = fullRowCount - dataRowCount;
			int visibleColumns = 0;
			// Starts at one for the single data row that exists when there are no row labels.
			int visibleRows = 1; 
			
			if(!isColumnAxisEmpty()) {
				// Counts only the written columns whose context has no predicate.
				for (int x = 0; x < datacols; x++) {
					CellContext colContext = columnAxisCells[x];
					if (!colContext.hasPredicate()) {
						visibleColumns++;
					}
				}
			}
			// visibleRows start at 1 since there will always be one row in the data array
			if (rowHeaderColumnCount > 0) {
				visibleRows = 0;
				for (int i = 0; i < datarows; i++) {
					CellContext rowContext = rowAxisCells[i];
					if (!rowContext.hasPredicate()) {
						// increment visible rows count of non-predicate rows
						visibleRows++;
					}
				}
			}
			
			// Start to construct the header xml message
			msg.setType(MessageType.SUCCESS);
			msg.setId("successGenerateReport");
			// Reports the result's full counts rather than the visible or truncated counts.
			msg.setCols(reportResult.getDataRowCount());  // actual count, as opposed to visibleColumns
			msg.setRows(reportResult.getRowCount());
			msg.setTruncate(truncateType);
			
			// Writes the status message as XML; the comment is closed in the next write.
			XmlBinder.writeMessage(writer, msg, log);
			
			// add columnCount and rowCount attributes to the div
			writer.append(" --><div style='width:10px;height:10px;' class='pivotTable' columnCount='").append(Integer.toString(visibleColumns)).append("' rowCount='").append(Integer.toString(visibleRows)).append("'>");
			
			// Render the scrollbars
			writer.append("<div class='pivotTableScrollbars'><div>" + "&nbsp;" + "</div></div>").append(Util.nl);

			// Render dimension headers and column headers sections
			writer.append("<div class='pivotTableContent'><table cellspacing=0>");

			// Render dimensions headers + column header cells
			writer.append("<tr><td class='pivotTableRowLabelHeaderSection'><table><tr><td class='pivotTableRowLabelHeaderContainer'>").append("<table class='ZONE_rowAttributes rowLabelHeaders'>");
			// Each level gets one col, plus one per property of that level as listed by the
			// report's column-level definition.
			if (rowHeaderColumnCount > 0) {
				writer.append("<colgroup>");
				for (int i = 0; i < rowHeaderLevelCount; i++) {
					writer.append("<col>");
					LevelSortInfo levelSortInfo = (LevelSortInfo) reportResult.getColumnMemberList().get(i);
					int props = report.findColumnLevel(levelSortInfo.getName()).getProperty().size();
					for(int j=0; j<props; j++)
						writer.append("<col>");
				}
				writer.append("</colgroup>");
			}
			writer.append("<tr valign='top'>");
			// handleNum keeps resize-handle ids unique across the whole table; resizeCount numbers
			// only the row-label columns.
			int handleNum = 0;
			int resizeCount = 0;
    	if (rowHeaderColumnCount > 0) {
        for (int i = 0; i < rowHeaderLevelCount; i++) {
            LevelSortInfo definedLevel = (LevelSortInfo) reportResult.getColumnMemberList().get(i);
            String header = com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(getCaption(definedLevel.getName(), false));
            writer.append("<td title='").append(header).append("' ");
            // writeFormulaAttribute adds the level's attributes to this header cell before its
            // closing bracket.
            writeFormulaAttribute(writer, definedLevel);
            writer.append("><div class='resize' resizeIndex='" + resizeCount++ + "' id='resizeHandle_" + handleNum++ + "'>").append(header)
                    .append("</div></td>");
			
            // render the inlined level properties
            List<Property> properties = getLevelProperties(definedLevel);
            
	            // Each level property gets its own header cell, marked type='prop' with the level
	            // name as formula and the property name as name.
	            for (Property prop : properties) {
	            	String caption = com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(prop.getCaption());
	            	
	            	writer.append("<td class='rowPropHeader' title='").append(caption);
	            	writer.append("' type='prop' formula='").append(com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(definedLevel.getName()));
	            	writer.append("' name='").append(com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(prop.getName()));
	            	writer.append("'><div class='resize' resizeIndex='" + resizeCount++ + "' id='resizeHandle_" + handleNum++ + "'>").append(caption);
	            	writer.append("</div></td>");
	            }     				
        }
      }
			writer.append("</tr></table></td></tr></table></td>");

			// Render column headers
			writer.append("<td class='pivotTableColumnHeaderSection'><div class='columnHeaders pivotTableColumnHeaderContainer'>").append("<table class='ZONE_columnAttributes' width='").append(Integer.toString(COLUMN_WIDTH_PX * datacols)).append("px'>");

			writer.append("<colgroup>");
			if(!isColumnAxisEmpty()) {
				for (int x = 0; x < datacols; x++) {
					writer.append("<col width='").append(Integer.toString(COLUMN_WIDTH_PX)).append("px'>");
				}
			}
			writer.append("</colgroup>");
				// Only non-measure levels get a heading row here. Each such row spans every
				// written data column and is followed by one heading row per property of the
				// level.
				for (int i = 0; (i < columnHeaderRowCount) && !isColumnAxisEmpty(); i++) {
					LevelSortInfo definedLevel = (LevelSortInfo) reportResult.getRowMemberList().get(i);
					if (!definedLevel.getHierarchy().isMeasures()) {
						writer.append("<tr valign='top'><td colindex='0' rowspan='1' colspan='" + datacols + "' ").append("class='columnheading'");

						writeFormulaAttribute(writer, definedLevel);

						String header = com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(getCaption(definedLevel.getName(), false));
						writer.append(">").append("<div title='").append(header).append("' class='resize' resizeIndex='" + i + "' id='resizeHandle_" + handleNum++ + "'>").append(header).append("</div></td>");
						writer.append("</tr>");

            // render the inlined level properties
                List<Property> properties = getLevelProperties(definedLevel);
                
                for (Property prop : properties) {
                	String caption = com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(prop.getCaption());
                  
                  writer.append("<tr valign='top'><td class='columnPropHeading' colindex='0' rowspan='1' colspan='" + datacols);
                  writer.append("' formula='").append(com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(definedLevel.getName()));
                  writer.append("' name='").append(com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(prop.getName()));
                  writer.append("' type='prop'>");
                  
                  // Property headings reuse the level's index i as resizeIndex, but they still
                  // take a fresh handle id.
                  writer.append("<div title='").append(caption).append("' class='resize' resizeIndex='" + i + "' id='resizeHandle_" + handleNum++ + "'>").append(caption).append("</div></td></tr>");
                }         				
              }
            }
				// Writes the member header rows. A context returns -1 from getRowIndex or
				// getColIndex at a level it does not start, so the cell is skipped there and the
				// earlier cell's span covers it.
				for (int i = 0; i < columnHeaderRowCount; i++) {

					if (isColumnAxisEmpty()) {
						writer.append("<tr valign='top'>");
					} else {
						for (int x = 0; x < datacols; x++) {
							CellContext context = columnAxisCells[x];
							if (context != null) {
								// Contexts with a predicate may read their levels in a different
								// order; getSortedIndex maps header row i to the level to use.
								int sortedDefinedLevel = getSortedIndex(context, i);
								// In this section getRowIndex gives the column span and
								// getColIndex gives the row span.
								int colSpan = context.getRowIndex(sortedDefinedLevel);
								int rowSpan = context.getColIndex(sortedDefinedLevel);
								if ((colSpan != -1) && (rowSpan != -1)) {
	
									// A span that runs past the truncated column limit is cut
									// back, so a span of 5 starting at column 8 of 10 becomes 2.
									if (x + colSpan > datacols) {
										// clip the span at the last column
										colSpan = datacols - x;
									}
	
									// Cells on the last header row get a columnHeading class with
									// their column index, such as columnHeading3.
									String headingClass = (i == columnHeaderRowCount - 1) ? " columnHeading" + x : "";
									if (context.isMeasureAt(sortedDefinedLevel)) {
										// The row's opening tag is written by the cell at column
										// 0.
										if (x == 0) {
											writer.append("<tr valign='top' class='ZONE_measures'>");
										}
										writer.append("<td class='metric" + headingClass + "'");
									} else {
										if (context.hasPredicate()) {
											// A predicate cell spans down over all the remaining
											// level and property rows, counted by
											// countPropertyRows.
											rowSpan = countPropertyRows(sortedDefinedLevel);
										}
	
										if (x == 0) {
											writer.append("<tr valign='top'>");
										}
										if (context.isPredicateOnly()) {
											writer.append("<td class='memberSubTotal member" + headingClass + "'");
										} else if (context.hasPredicate()) {
											writer.append("<td class='memberSubTotal" + headingClass + "'");
										} else {
											writer.append("<td class='member" + headingClass + "'");
										}
									}
	
									writeMemberAttributes(writer, context, sortedDefinedLevel);
									writer.append(" colspan='").append(Integer.toString(colSpan)).append("'").append(" rowspan='").append(Integer.toString(rowSpan)).append("' ");
	
									String header = com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(getMemberCaption(context, sortedDefinedLevel, reportResult.getRowMemberList()));
	
									// The header is escaped before linkifyValue wraps it, so the
									// link text is not escaped twice.
									writer.append("title='" + header + "'>" + "<div class='resize' resizeIndex='" + x + "' id='resizeHandle_" + handleNum++ + "'>").append(linkifyValue(context, header, ((LevelSortInfo) reportResult.getRowMemberList().get(sortedDefinedLevel)).getName())).append("</div></td>");
								}
							}
						}
					}
					writer.append("</tr>");
					writer.append(Util.nl);

          // After each level's member row, one row per level property shows each column member's
          // property value.
          LevelSortInfo definedLevel = (LevelSortInfo) reportResult.getRowMemberList().get(i);
	            for (Property property : getLevelProperties(definedLevel)) {
	                writer.append("<tr valign='top'>");
	                for (int x = 0; x < datacols; x++) {
	
	                    CellContext context = columnAxisCells[x];
	                    // Predicate columns get no property cell, because their member cell
	                    // already spans these rows.
	                    if (context.hasPredicate()) {
	                        continue;
	                    }
	                    int colSpan = context.getRowIndex(i);
	                    int rowSpan = context.getColIndex(i);
	                    if ((colSpan != -1) && (rowSpan != -1)) {
	                        if (x + colSpan > datacols) {
	                            // clip the span at the last column
	                            colSpan = datacols - x;
	                        }
	                        writer.append("<td class='member'");
	                        writer.append(" colspan='").append(Integer.toString(colSpan)).append("'").append(" rowspan='")
	                                .append(Integer.toString(rowSpan)).append("'");
	                        // Reads the property from the member at the unsorted level index i.
	                        String member = context.getMembers()[i].getPropertyFormattedValue(property.getName());
	                        String header = com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(member);
	                        writer.append("title='" + header + "'>" + "<div>").append(header).append("</div></td>");
	                    }
	                }
	                writer.append("</tr>");
	                writer.append(Util.nl);
	            }
				}
			writer.append("</table></div></td></tr>");

			// Render Dimension cells and data cells
			writer.append("<tr><td class='pivotTableRowLabelSection'><div class='rowHeaders pivotTableRowLabelContainer'><table>");
			// The row-label section is written only when there are row-label columns; otherwise
			// its table stays empty.
			if (rowHeaderColumnCount > 0) {
				writer.append("<colgroup>");
				for (int i = 0; i < rowHeaderLevelCount; i++) {
					writer.append("<col>");
					LevelSortInfo levelSortInfo = (LevelSortInfo) reportResult.getColumnMemberList().get(i);
					int props = report.findColumnLevel(levelSortInfo.getName()).getProperty().size();
					for(int j=0; j<props; j++)
						writer.append("<col>");
				}
				writer.append("</colgroup>");
				
				for (int y = 0; y < datarows; y++) {
					CellContext context = rowAxisCells[y];
					writer.append("<tr>");
					for (int i = 0; i < rowHeaderLevelCount; i++) {
						// In the row-label section getColIndex gives the column span and
						// getRowIndex the row span, the reverse of the column header section.
						int colSpan = context.getColIndex(i);
						int rowSpan = context.getRowIndex(i);
						if ((colSpan != -1) && (rowSpan != -1)) {
							if (context.hasPredicate()) {
								// A predicate row stretches across all remaining level and
								// property columns, counted by countPropertyColumns.
								colSpan = countPropertyColumns(i);
							}
							// The row span is cut at the truncated row limit, the same way column
							// spans are cut above.
							if (y + rowSpan > datarows) {
								// clip the span at the last row
								rowSpan = datarows - y;
							}
							writer.append("<td ");
							// Predicate rows get subTotal; otherwise the last level gets inner and
							// the outer levels get outer.
							if (context.hasPredicate()) {
								writer.append(" class='subTotal'");
							} else if (i == (rowHeaderLevelCount-1)) {
								writer.append(" class='inner'");
							} else {
								writer.append(" class='outer'");
							}
							writeMemberAttributes(writer, context, i);
							writer.append(" colspan='").append(Integer.toString(colSpan)).append("'").append(" rowspan='").append(Integer.toString(rowSpan)).append("'>");
							
							String header = com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(getMemberCaption(context, i, reportResult.getColumnMemberList()));
							writer.append("<div title='").append(header).append("'>").append(linkifyValue(context, header, ((LevelSortInfo) reportResult.getColumnMemberList().get(i)).getName())).append("</div></td>");

							LevelSortInfo definedLevel = (LevelSortInfo) reportResult.getColumnMemberList().get(i);
							// Property values are written only for non-predicate rows that have a
							// member at this level, and each reuses the member cell's spans.
							if (!context.hasPredicate() && context.getMembers()[i] != null) {
							  Member member = context.getMembers()[i];
                for (Property prop : getLevelProperties(definedLevel)) {
	                  String value = com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(member.getPropertyFormattedValue(prop.getName()));
	                  writer.append("<td class='outer'").append(" colspan='").append(Integer.toString(colSpan)).append("'").append(" rowspan='").append(Integer.toString(rowSpan)).append("'><div title='");
	                  writer.append(value).append("'>");
	                  writer.append(value).append("</div></td>");
	                }								
							}
						}
					}
					writer.append("</tr>").append(Util.nl);
				}
			}
			writer.append("</table></div></td>");
		
			// Render data cells
			writer.append("<td class='pivotTableDataSection'><div class='cells pivotTableDataContainer'><table width='").append(Integer.toString(COLUMN_WIDTH_PX * datacols)).append("px'><colgroup>");

			if (!isColumnAxisEmpty()) {
				for (int x = 0; x < datacols; x++) {
					writer.append("<col width='").append(Integer.toString(COLUMN_WIDTH_PX)).append("px'>");
				}
			}
			writer.append("</colgroup>");

			// Render data
			if (rowHeaderColumnCount > 0) {
				for (int y = 0; y < datarows; y++) {
					if (isColumnAxisEmpty()) {
						writer.append("<tr></tr>");
					} else {
						writer.append("<tr>");
						for (int x = 0; x < datacols; x++) {
							CellContext columnAxisCell = columnAxisCells[x];
							CellContext rowAxisCell = rowAxisCells[y];
							writeDataCell(writer, y, x, columnAxisCell, rowAxisCell);
						}
						writer.append("</tr>");
					}
				}
			} else {
				// With no row labels, all values go in one row, passing a null row context and row
				// index 0.
				writer.append("<tr>");
				for (int x = 0; x < datacols; x++) {
					CellContext columnAxisCell = columnAxisCells[x];
					writeDataCell(writer, 0, x, columnAxisCell, null);
				}
				writer.append("</tr>");
			}
			writer.append("</table></div></td></tr>");

			writer.append("</table>");

			// End table
			writer.append("</div></div>").append(Util.nl);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		} 
	}

	/**
	 * Returns the level index to show in header row i. Contexts without a predicate use i
	 * unchanged. For others, the index table is built once and cached on the context with
	 * setSortIndexes.
	 */
	public int getSortedIndex(CellContext context, int i) {
	  if(!context.hasPredicate()){
	    return i;
	  }

	  int length = context.getMembers().length;
	  int[] sortIndexes = context.getSortIndexes();
	  
	  if(sortIndexes == null){
	    sortIndexes = new int[length];
	    for(int index = 0; index < length; index++){
        int defOffset = context.getColIndex(index);
        // tupleOffset counts the levels from this index to the end, less one when the context has
        // a measure and this level is not the measures hierarchy.
        int tupleOffset = length - index;
        if(context.getMeasure() != null && !((LevelSortInfo)reportResult.getRowMemberList().get(index)).getHierarchy().isMeasures()){
        	tupleOffset--;
        }
        
        // A level whose getColIndex exceeds its tuple offset moves up by the difference. Example:
        // 3 members, no measure, index 1, getColIndex 3 gives tupleOffset 2, so sortIndexes[0] =
        // 1. Slots that are never assigned keep the value 0.
        if(defOffset  > tupleOffset){
          sortIndexes[index - (defOffset - tupleOffset)] = index;
        }else{
          sortIndexes[index] = index;
        }
	    }
	    context.setSortIndexes(sortIndexes);
	  }

	  return sortIndexes[i];
	}
	
	/**
	 * Counts the columns from level pos to the end, or to the first measures level: one per level
	 * plus its properties. Example: levels A (2 properties), B (0), then Measures, from pos 0,
	 * gives 3 + 1 = 4.
	 */
	protected int countPropertyColumns(int pos) {
	    List rowDefs = reportResult.getColumnMemberList();
	
	    int columns = 0;
	
	    for (int i = pos; i < rowDefs.size(); i++) {
          LevelSortInfo levelInfo = (LevelSortInfo) rowDefs.get(i);

	      // handle measures case
	      if (levelInfo.getHierarchy().isMeasures()) {
	        break;
	      }
	
	      columns++;
	
	      int props = report.findColumnLevel(levelInfo.getName()).getProperty().size();
	
	      columns += props;
	    }
	
	    return columns;
	}
	
	/**
	 * Works like countPropertyColumns, but over the row member list with the report's row-level
	 * definitions. It gives the row span of predicate header cells.
	 */
	protected int countPropertyRows(int pos) {
	    List rowDefs = reportResult.getRowMemberList();
	
	    int rows = 0;
	
	    for (int i = pos; i < rowDefs.size(); i++) {
          LevelSortInfo levelInfo = (LevelSortInfo) rowDefs.get(i);

          // handle measures case
	      if (levelInfo.getHierarchy().isMeasures()) {
	        break;
	      }
	
	      rows++;
	
	      int props = report.findRowLevel(levelInfo.getName()).getProperty().size();
	
	      rows += props;
	    }
	
	    return rows;
	}
	
  /**
   * Wraps an already escaped header in an anchor that calls linkPivot, when the level's attribute
   * defines a link. The optional tooltip is escaped here.
   */
  private String linkifyValue(CellContext context, String header, String level) {
    Attribute attr = attributes.get(level);

    // Don't add <a> when the context has a predicate
    if (!context.hasPredicate() && attr != null && attr.getLink() != null) {
      Link link = attr.getLink();
      StringBuffer buf = new StringBuffer();
      buf.append("<a href='#' onclick='linkPivot(this);return false;'");
      if (link.getToolTip() != null) {
        buf.append(" title='").append(com.calrodor.analyzer.util.HtmlEncoder.escapeHtmlText(link.getToolTip())).append("'");
      }
      buf.append(">").append(header).append("</a>");
      header = buf.toString();
    }
    return header;
  }

	// rethrows checked exceptions from the writer without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At each call site T is inferred as RuntimeException, so checked exceptions such as
		// IOException from the writer propagate undeclared. The method never returns normally, and
		// the throw at each call site only ends the catch block for the compiler.
		throw (T) thrown;
	}
}
