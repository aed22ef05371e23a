/*
 * Writes the report result as a JavaScript google.visualization.Query.setResponse call holding a
 * table of cols and rows, then calls finishRender. With two axes, a text column labelled by the
 * column level names comes first and each row-axis cell becomes a numeric column. Each column-axis
 * cell then becomes a row: its label followed by one value per row-axis cell. With one axis, a
 * single row holds every value. Axis cells that are null, predicate-only or carry a predicate are
 * skipped everywhere, and all quoted text passes through escapeJsString.
 */
package com.calrodor.analyzer.report.render;

import com.calrodor.analyzer.report.CellContext;
import com.calrodor.analyzer.report.LevelSortInfo;
import com.calrodor.analyzer.report.ReportResult;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;

import java.io.IOException;
import java.io.Writer;

/**
 * This implementation of the renderer writes the report result as a Google
 * Visualization query response.
 * 
 */
@SuppressWarnings("unused")
public class GoogleVisualizationRenderer extends PivotTableHtmlRenderer {

  public GoogleVisualizationRenderer(ReportResult olapCube, AnalysisAreaManager app) {
    super(olapCube, app);
  }

  @Override
  public void render(Writer writer) throws IOException {
    writer.append("google.visualization.Query.setResponse({requestId:'0',status:'ok',");
    writeTable2(writer);
    writer.append("});");
    finishRender();
  }

  public void writeTable2(Writer writer) throws IOException {
    // An empty result writes no table key, so the response holds only requestId and status.
    if (model.isEmptyResult()) {
      return;
    }

    writer.append("table:{cols: ");

    CellContext[] rowAxis = model.getRowAxes();
    CellContext[] columnAxis = null;
    if (model.getAxisCount() == 2) {
      columnAxis = model.getColumnAxes();
    }

    // write the header row
    int leftHeaderCount = getLeftHeaderCount();
    
    int topHeaderCount = getTopHeaderCount();
    writer.append("[");
    StringBuffer headerLabel = new StringBuffer();
    //only need one column for single axis charts
    if (model.getAxisCount() > 1) {
      // Joins the formatted names of the first topHeaderCount column levels with "~", e.g.
      // "Year~Quarter", to label the text column.
      for (int i = 0; i < topHeaderCount; i++) {
        if (i != 0) {
          headerLabel.append("~");
        }
        headerLabel.append(formatLabel(((LevelSortInfo)model.getColumnMemberList().get(i)).getName(), false));
      }
      writer.append("{id:'1',");
      writer.append("label:'" + escapeJsString(headerLabel.toString()) + "',type:'t',pattern:''}");
    }

    formatLabel((((LevelSortInfo) model.getRowMemberList().get(0)).getName()), false);
    boolean firstColumn = true;
    // Render left headers
    for (int i = 0; i < rowAxis.length; i++) {
      // Stopping early only ends the column list. The closing brackets below are still written, so
      // the output stays well formed.
      if (shouldStop()) {
        break;
      }

      CellContext cell = rowAxis[i];
      if (cell == null || cell.isPredicateOnly() || cell.hasPredicate()) {
        // this end of axis or a null cell, skip it
        continue;
      }

      // separate from the previous column entry
      if (!firstColumn || (model.getAxisCount() > 1)) {
        // A comma is needed before every column except the first written one, unless the text
        // column already holds position 0.
        writer.append(",");
      }
      firstColumn = false;

      StringBuffer b = new StringBuffer();
      for (int j = 0; j < leftHeaderCount; j++) {
        if (j != 0) {
          b.append("~");
        }
        
        b.append(formatMember(cell, j, model.getRowMemberList()));
      }
      
      // Ids are 2 plus the row-axis index, so skipped cells leave gaps. Cells 0 and 2 with cell 1
      // skipped get ids '2' and '4', and '1' belongs to the text column.
      writer.append("{id:'" + (2 + i) + "',");
      writer.append("label:'" + escapeJsString(b.toString()) + "',type:'n',pattern:''}");
    }

    writer.append("]");
    writer.append(",rows: ");
    
    if (model.getAxisCount() > 1) {
      writer.append("[");
      boolean firstRow = true;
      // Each written column-axis cell yields one row, which starts with its "~"-joined label as a
      // string cell.
      for (int x = 0; x < columnAxis.length; x++) {
        CellContext c = columnAxis[x];
        if (c == null || c.isPredicateOnly() || c.hasPredicate()) {
          // Do nothing - this is a gap or a node we don't want to draw
          continue;
        }

        if (!firstRow) {
          writer.append(",");
        }
        firstRow = false;
        writer.append("[");

        StringBuffer b = new StringBuffer();

        for (int j = 0; j < topHeaderCount; j++) {

          if (j != 0 && c.hasPredicate()) {
            continue;
          }
          if (j != 0) {
            b.append("~");
          } 
          b.append(formatMember(c, j, model.getColumnMemberList()));
        }
        writer.append("{v:'" + escapeJsString(b.toString()) + "'}");

        //Write the rest of the row
        for (int y = 0; y < rowAxis.length; y++) {
          // Stopping here cuts this row's values short but still closes the row. Later rows are
          // still started and written as labels only.
          if (shouldStop()) {
            break;
          }

          CellContext row = rowAxis[y];
          if (row == null || row.isPredicateOnly() || row.hasPredicate()) {
            // this end of axis or a null cell, skip it
            continue;
          }

          // A comma is always needed because the label cell comes first. Applying the same skip
          // test as the header loop keeps each value under its column. Each value carries the raw
          // number in v and the escaped display text in f.
          writer.append(",");

          // Write the actual cell
          writer.append("{v:" + formatValue(row, c, false) + ",f:'" + escapeJsString(formatValue(row, c, true)) + "'}");
        }

        writer.append("]");
      }
      writer.append("]");
    } else {
      // With one axis there is no label column, and every value goes into a single row. When
      // isNoFilters holds, the loop stops before any value, so the row is written as "[[]]".
      writer.append("[[");
      boolean firstCell = true;
      for (int y = 0; y < rowAxis.length; y++) {
        if (shouldStop() || model.isNoFilters()) {
          break;
        }

        CellContext row = rowAxis[y];
        if (row == null || row.isPredicateOnly() || row.hasPredicate()) {
          // this end of axis or a null cell, skip it
          continue;
        }

        if (!firstCell) {
          writer.append(",");
        }
        firstCell = false;

        // Write the actual cell
        writer.append("{v:" + formatValue(row, null, false) + ",f:'" + escapeJsString(formatValue(row, null, true)) + "'}");
      }
      writer.append("]]");
    }
    writer.append("}");
  }

  private static String escapeJsString(String s) {
    if (s == null) {
      return "null";
    }
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '\\': out.append("\\\\"); break;
        case '\'': out.append("\\'"); break;
        case '"': out.append("\\\""); break;
        case '\n': out.append("\\n"); break;
        case '\r': out.append("\\r"); break;
        case '\t': out.append("\\t"); break;
        default:
          if (ch < 0x20 || ch == '<' || ch == '>' || ch == '&' || ch == 0x2028 || ch == 0x2029) {
            out.append(String.format("\\u%04x", (int) ch));
          } else {
            out.append(ch);
          }
      }
    }
    return out.toString();
  }

}
