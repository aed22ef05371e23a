/*
 * Writes a ReportGrid as delimited text, reading its subtotal, number-format and separator options
 * from the request's page setup at construction. export runs writeTable and then logReportDebug.
 * For an empty result only a header line of level labels and measure names is written. Otherwise,
 * for a two-axis grid, the first line labels the row-header levels and each getRows() entry, and
 * then each getColumns() entry becomes one output line of member labels, properties and cell
 * values. Every field passes through writeQuoted.
 */
package com.calrodor.analyzer.report.crosstab;

import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.QueryResultInfo;
import com.calrodor.analyzer.report.ReportLevel;
import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.util.ReportUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

import org.olap4j.metadata.Member;
import org.olap4j.metadata.Property;

/**
 * Writes a report result as CSV text.
 * 
 *
 */
public class CsvExporter extends CellRenderer implements Serializable {
  // ~ Constants =======================================================================================================

  private static final long serialVersionUID = -2389106029116015378L;
  private static final String defaultSeparator = ",";

  // ~ Instance fields =================================================================================================

  private boolean includeSubtotals;
  /**
   * When true, cells are written as display-formatted text; when false, numeric cells are written
   * as raw doubles.
   */
  private boolean formatNumbers;
  private String separator;
  
  // ~ Constructors ====================================================================================================

  public CsvExporter(ReportGrid data, AnalysisAreaManager manager) {
    super(data, manager);
    this.includeSubtotals = data.getRequest().getPageSetup().isCsvIncludeSubtotals();
    this.formatNumbers = data.getRequest().getPageSetup().isCsvFormatNumbers();
    this.separator = data.getRequest().getPageSetup().getCsvSeparator();
    // A null or empty separator falls back to a comma.
    if (this.separator == null || this.separator.isEmpty()) this.separator = defaultSeparator;
  }

  // ~ Static methods ==================================================================================================
  
  public static String getDefaultSeparator() {
    return defaultSeparator;
  }
  
  // ~ Methods =========================================================================================================

  private void writeCell(Writer w, QueryResultInfo row, QueryResultInfo col) throws IOException {
    String value = null;
    if (formatNumbers) {
      value = getFormattedValue(row, col);
    }
    else {
      // String.valueOf(double) gives forms such as "1234.5" or "1.0E7"; cells without a number
      // fall back to their formatted text.
      Number num = getNumericValue(row, col, false);
      if (num != null)
        value = String.valueOf(num.doubleValue());
      else
        value = getFormattedValue(row, col);
    }
    writeQuoted(w, value);
  }
  
  /**
   * Used only for empty results. Row-header labels and measure names are both written quoted.
   */
  private void writeHeader(Writer w, ReportDefinition reportDef) throws IOException {
    // On a multi-axis grid the level labels come first, and every measure name then needs a
    // leading separator.
    if (grid.getAxisCount() > 1) {
      int max = grid.getRowHeaders().size();
      for (int i = 0; i < max; i++) {
        if (i != 0) w.append(separator);
        String name = ((ReportLevel) grid.getRowHeaders().get(i)).getName();
        writeQuoted(w, getAttributeLabel(name, false));
      }
    }
    boolean first = true;
    for (Measure measure : reportDef.getMeasures()) {
      // E.g. two levels and two measures give "L1","L2","M1","M2"; on a single axis the first
      // measure has no separator before it.
      if (!first || grid.getAxisCount() > 1) w.append(separator);
      writeQuoted(w, getMeasureName(measure));
      first = false;
    }
    // Uses the platform's line separator, so line endings depend on the JVM's operating system.
    w.append(System.getProperty("line.separator"));
  }
  
  public void export(Writer w) throws IOException {
    writeTable(w);
    logReportDebug();
  }
  
  public void writeTable(Writer w) throws IOException {
    
    if (grid.isEmptyResult()) {
      writeHeader(w, reportDef);
      return;
    }
    
    QueryResultInfo[] rows = grid.getRows();
    QueryResultInfo[] cols = null;
    
    // cols stays null unless the grid has exactly two axes.
    if (grid.getAxisCount() == 2)
      cols = grid.getColumns();
    
    int headerCount = getHeaderCount();
    int detailCount = getDetailCount();
    
    // Create the column headers 
    if (grid.getAxisCount() > 1) {
      // Each row-header level gets its label, followed by one column per cell-property caption.
      for (int i = 0; i < detailCount; i++) {
        if (i != 0) w.append(separator);

        // Here we label the row header(s)
        ReportLevel reportLevel = (ReportLevel) grid.getRowHeaders().get(i);
        writeQuoted(w, getAttributeLabel(reportLevel.getName(), false));

        for (Property property : getCellProperties(reportLevel)) {
          w.append(separator);
          writeQuoted(w, property.getCaption());
        }
      }
    }
    
    // The loop does not run for a simple grid. Null headers are skipped, and subtotal headers are
    // skipped unless subtotals are included.
    for (int row = 0; row < rows.length && !isSimpleGrid(); row++) {
      QueryResultInfo rowHeader = rows[row];
      
      if (rowHeader == null) continue;
      if (rowHeader.hasAggType() && !includeSubtotals) continue;
      
      // A separator goes before every label except the first one on a single-axis grid.
      if (row != 0 || grid.getAxisCount() > 1) w.append(separator);
      StringBuilder sb = new StringBuilder();
      for (int h = 0; h < headerCount; h++) {
        // Multi-level labels are joined with "~", and each level is followed by its property
        // captions, e.g. "Europe~France".
        if (h != 0) sb.append("~");
        String hname = getMemberLabel(rowHeader, h, grid.getColumnHeaders());
        sb.append(hname);

        for (Property property : getCellProperties((ReportLevel) grid.getColumnHeaders().get(h))) {
          sb.append("~");
          sb.append(property.getCaption());
        }
      }
      String text = sb.toString();
      writeQuoted(w, text);
    }
    w.append(System.getProperty("line.separator"));
    
    // Write one line per column header
    if (grid.getAxisCount() > 1) {
      for (int col = 0; col < cols.length; col++) {
        QueryResultInfo columnHeader = cols[col];

        if (columnHeader == null) continue;
        if (columnHeader.hasAggType() && !includeSubtotals) continue;
       
          // Write the property headers along the x axis
          for (int h = 0; h < detailCount; h++) {
            if (h != 0) w.append(separator);
            
            // A subtotal entry gets a label only at its first level; deeper levels are written
            // blank.
            if ((h != 0) && columnHeader.hasAggType()) {
              writeQuoted(w, "");
            }
            else {
              String text = getMemberLabel(columnHeader, h, grid.getRowHeaders());
              writeQuoted(w, text);
            }

            // Write cell properties, below their rows header labels
            ReportLevel reportLevel = (ReportLevel) grid.getRowHeaders().get(h);
            // A null member at this level leaves every one of its property fields blank.
            Member member = columnHeader.getMembers()[h];
            for (Property property : getCellProperties(reportLevel)) {
              w.append(separator);
              if (member == null) {
                writeQuoted(w, "");
              }
              else {
                writeQuoted(w, ReportUtil.getFormattedProperty(member, property, nullValueText));
              }
            }
          }

        // The cells use the same row order and skip rules as the header line, so each value lines
        // up under its label.
        for (int i = 0; i < rows.length  && !isSimpleGrid(); i++) {
          QueryResultInfo rowHeader = rows[i];
          if (rowHeader == null) continue;
          if (rowHeader.hasAggType() && !includeSubtotals) continue;
          
          w.append(separator);
          writeCell(w, rowHeader, columnHeader);
        }
        
        w.append(System.getProperty("line.separator"));
      }
    }
    else {
      // With one axis the output is the label line written above, followed by one line of values
      // in the same order.
      for (int i = 0; i < rows.length  && !isSimpleGrid() && !grid.isEmpty(); i++) {
        QueryResultInfo rowHeader = rows[i];
        if (rowHeader == null) continue;
        if (rowHeader.hasAggType() && !includeSubtotals) continue;
        
        if (i != 0)  w.append(separator);
        writeCell(w, rowHeader, null);
      }
    }
  }
  
  private void writeQuoted(Writer w, String text) throws IOException {
    w.append("\"");
    // Embedded quotes are doubled, so say "a" is written as "say ""a"""; null text is written as
    // an empty quoted field.
    if (text != null) w.append(text.replace("\"", "\"\""));
    w.append("\"");
  }
}
