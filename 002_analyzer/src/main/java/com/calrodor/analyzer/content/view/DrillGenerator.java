/*
 * Runs drill-through for one cell of a report result and returns the detail rows either as a CSV
 * download or as an HTML page holding JSON grids. Both paths pick the cell from the colIndex and
 * rowIndex parameters, take its drill-through SQL and run it on a JDBC connection from the data
 * source. They stop after maxRows rows. exportCsv reads a result stored under requestId.
 * renderHtml first submits the report from the request, builds a caption from the cell's members
 * and fills the drill.html template. Both close the JDBC connection in finally.
 */
package com.calrodor.analyzer.content.view;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.content.AnalyzerContentGenerator;
import com.calrodor.analyzer.report.AxisPosition;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportResult;
import com.calrodor.analyzer.schema.report.ReportFormatType;
import com.calrodor.analyzer.service.impl.AnalyzerHelpRegistry;
import com.calrodor.analyzer.util.HtmlEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import mondrian.olap.Cell;
import mondrian.olap.Connection;
import mondrian.olap.Member;
import mondrian.olap.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPluginResourceLoader;
import org.pentaho.platform.api.repository.IContentItem;

public class DrillGenerator extends BaseContentGenerator2 {

  ReportRenderer renderer;
  /**
   * Row cap read from report.drill.max.rows; an unparsable value falls back to 10000.
   */
  int maxRows;

  static final String ROW_INDEX_PARAM = "rowIndex";
  static final String COL_INDEX_PARAM = "colIndex";
  private String columnIndex;
  private String rowIndex;

  public DrillGenerator(IParameterProvider parameterProviderObject, IContentItem contentItemObject, OutputStream outObject) {
    super(parameterProviderObject, contentItemObject, outObject);

    renderer = new ReportRenderer();
    renderer.setAnalysisAreaManager(analysisAreaManager);
    renderer.setReportRequestService(reportRequestService);
    renderer.setCVAppContext(appContext);
    renderer.setUsageTracker(usageTrackingService);
    try {
      // Integer.parseInt(null) also throws NumberFormatException, so a missing property takes the
      // same fallback.
      maxRows = Integer.parseInt(appContext.getProperty("report.drill.max.rows"));
    } catch (NumberFormatException e) {
      log.error("Unable to set max drill through rows", e);
      maxRows = 10000;
    }
    // Kept as raw strings and parsed at each use; a missing colIndex makes those parseInt calls
    // fail.
    columnIndex = parameterProviderObject.getStringParameter(COL_INDEX_PARAM, null);
    rowIndex = parameterProviderObject.getStringParameter(ROW_INDEX_PARAM, null);

  }

  public void exportCsv() {
    try {

      contentItem.setMimeType("text/csv");

      // A new renderer wired the same way as the field is used for this request only.
      ReportRenderer renderer = new ReportRenderer();
      renderer.setAnalysisAreaManager(analysisAreaManager);
      renderer.setReportRequestService(reportRequestService);
      renderer.setCVAppContext(appContext);
      renderer.setUsageTracker(usageTrackingService);

      String requestId = params.getStringParameter("requestId", null);
      ReportResult rs = renderer.getReportResult(requestId, -1, true);

      // With a rowIndex and a row axis, both indexes select the cell; otherwise only colIndex
      // picks a row cell, so colIndex=3 with no rowIndex gives getRowCell(3).
      Cell cell = (rowIndex != null && rs.getRowAxis() != null) ? rs.getCellAt(Integer.parseInt(columnIndex), Integer.parseInt(rowIndex)) : rs.getRowCell(Integer.parseInt(columnIndex));

      String sql = cell.getDrillThroughSQL(true);

      String defaultEncoding = appContext.getProperty("default.csv.encoding", "UTF-8");

      OutputStreamWriter osw = new OutputStreamWriter(out, defaultEncoding);
      PrintWriter writer = new PrintWriter(osw);

      Connection mdxConnection = rs.getReportDefinition().getConnection();

      java.sql.Connection conn = null;
      try {
        // The SQL runs on a JDBC connection taken from the data source, not on the MDX connection
        // itself.
        conn = mdxConnection.getDataSource().getConnection();
        Statement execStatement = conn.createStatement();
        ResultSet sqlresults = execStatement.executeQuery(sql);

        // get the column names
        ResultSetMetaData meta = sqlresults.getMetaData();
        // The header line lists the column labels in order, each one quoted; columns A and B give
        // "A","B".
        int fields = meta.getColumnCount();
        for (int i = 0; i < fields; i++) {
          if (i != 0) {
            writer.append(",");
          }
          writeCsvField(writer, meta.getColumnLabel(i + 1));
        }
        writer.append(Util.nl);

        int rows = 0;
        // next() is evaluated before the counter, so at most maxRows rows are written. With
        // maxRows 2, rows 1 and 2 are written, and the loop ends on the third next() because 2 < 2
        // fails.
        while (sqlresults.next() && rows++ < maxRows) {
          for (int i = 0; i < fields; i++) {
            if (i != 0) {
              writer.append(",");
            }
            writeCsvField(writer, sqlresults.getString(i + 1));
          }
          writer.append(Util.nl);
        }
        execStatement.close();

      } catch (SQLException ex) {
        // SQL failures are wrapped, and the finally block still closes the connection.
        throw new RuntimeException(ex);
      } finally {
        if (conn != null) {
          conn.close();
        }

      }

      // Closing the writer flushes the CSV and also closes out.
      writer.close();

    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Every field is quoted and inner quotes are doubled, so say "hi" becomes "say ""hi""". A null
   * value becomes an empty quoted field.
   */
  private void writeCsvField(Writer writer, String field) throws IOException {
    writer.append("\"");
    if (field != null) {
      writer.append(field.replace("\"", "\"\""));
    }
    writer.append("\"");
  }

  /**
   * Appends "label: caption - " for each non-measure member, taking the label from the help
   * registry for the member's level. Measures and null members add nothing. Both label and caption
   * are HTML-escaped, so a member West labelled Region gives "Region: West - ".
   */
  private String describeMembers(AxisPosition ap, String cube, AnalyzerHelpRegistry helpGen) {

    StringBuffer sb = new StringBuffer();
    for (Member m : ap.getMembers()) {
      if (m != null) {
        String dimension = m.getLevel().getUniqueName();
        String memberName = m.getCaption();
        memberName = HtmlEncoder.escapeHtmlText(memberName);
        if (!m.isMeasure()) {
          String memberHelp = helpGen.getAttributeHelp(cube, dimension).getPresentationFieldHelp().getDisplayLabel();
          memberHelp = HtmlEncoder.escapeHtmlText(memberHelp);
          sb.append(memberHelp).append(": ").append(memberName);
          sb.append(" - ");
        }
      }
    }
    return sb.toString();
  }

  public void renderHtml() {
    try {

      ReportDefinition report = readReportFromRequest();
      // The drill always runs in HTML format, whatever format the request carries.
      report.setFormatType(ReportFormatType.HTML);

      AnalysisContext context = analysisAreaManager.createOlapConnection(report.getCatalog());

      String reportID = renderer.submitReport(context, report, null).getId();
      // The help registry supplies the display labels that describeMembers puts in front of member
      // captions.
      AnalyzerHelpRegistry helpGen = analysisAreaManager.getHelpGenerator(context);

      ReportResult rs = renderer.getReportResult(reportID, -1, true);

      Cell cell = null;
      String memberText = null;
      // In the two-index case, the caption is the row description followed by the column
      // description.
      if (rowIndex != null && rs.getRowAxis() != null) {
        cell = rs.getCellAt(Integer.parseInt(columnIndex), Integer.parseInt(rowIndex));
        AxisPosition rowAp = rs.getRowAxes()[Integer.parseInt(columnIndex)];
        String rowContext = describeMembers(rowAp, report.getCube(), helpGen);
        AxisPosition colAp = rs.getColumnAxes()[Integer.parseInt(rowIndex)];
        String colContext = describeMembers(colAp, report.getCube(), helpGen);
        memberText = rowContext + colContext;

      } else {
        cell = rs.getRowCell(Integer.parseInt(columnIndex));
        AxisPosition rowAp = rs.getRowAxes()[Integer.parseInt(columnIndex)];
        memberText = describeMembers(rowAp, report.getCube(), helpGen);
      }

      String sql = cell.getDrillThroughSQL(true);
      // rowCount is the full drill-through count; it is compared with maxRows below to decide
      // whether the page shows a warning.
      int rowCount = cell.getDrillThroughCount();

      JSONArray fields = new JSONArray();
      JSONArray columns = new JSONArray();
      JSONArray values = new JSONArray();

      Connection mdxConnection = context.getConnection();

      java.sql.Connection conn = null;
      try {
        conn = mdxConnection.getDataSource().getConnection();
        Statement execStatement = conn.createStatement();
        ResultSet sqlresults = execStatement.executeQuery(sql);

        // get the column names
        ResultSetMetaData meta = sqlresults.getMetaData();
        int fieldCount = meta.getColumnCount();
        for (int i = 0; i < fieldCount; i++) {

          JSONObject field = new JSONObject();
          // Fields are named by column position from 0, and each column points back to its field
          // through dataIndex.
          field.put("name", i);

          // DECIMAL, DOUBLE, FLOAT, NUMERIC and REAL map to float; INTEGER, SMALLINT and BIGINT
          // map to int; every other JDBC type maps to string.
          switch (meta.getColumnType(i + 1)) {
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.NUMERIC:
            case Types.REAL:
              field.put("type", "float");
              break;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.BIGINT:
              field.put("type", "int");
              break;
            default:
              field.put("type", "string");
              break;
          }

          fields.put(field);

          JSONObject col = new JSONObject();
          col.put("header", meta.getColumnLabel(i + 1));
          col.put("sortable", true);
          col.put("width", 200);
          col.put("dataIndex", i);
          columns.put(col);
        }

        int rows = 0;
        while (sqlresults.next() && rows++ < maxRows) {
          JSONArray row = new JSONArray();
          for (int i = 0; i < fieldCount; i++) {
            // Values are sent as getString text whatever type the field declares.
            row.put(sqlresults.getString(i + 1));
          }
          values.put(row);
        }
        execStatement.close();

      } catch (SQLException ex) {
        throw new RuntimeException(ex);
      } catch (JSONException jse) {
        throw new RuntimeException(jse);
      } finally {
        if (conn != null) {
          conn.close();
        }

      }

      IPluginResourceLoader loader = appContext.getResLoader();
      String mainHTML = null;
      try {
        mainHTML = loader.getResourceAsString(AnalyzerContentGenerator.class, "views/drill.html");

        // The warning appears only when the full count exceeds the cap. For example, 12000 rows
        // with a cap of 10000 puts the localized message, filled with 10000 and 12000, into the
        // page.
        if (rowCount > (maxRows)) {

          String rowCountInfo = localizationService.getString("DrillRowCountWarning", Integer.toString(maxRows), Integer.toString(rowCount));
          mainHTML = mainHTML.replace("@{drillBean.rowcount}", rowCountInfo);
        } else {
          mainHTML = mainHTML.replace("@{drillBean.rowcount}", "");
        }

        // String.valueOf makes a null rowIndex appear as the text null before it is escaped.
        mainHTML = mainHTML.replace("@{drillBean.indexes}", columnIndex + "," + HtmlEncoder.escapeHtmlText(String.valueOf(rowIndex)));
        mainHTML = mainHTML.replace("@{drillBean.rowcount}", fields.toString());
        mainHTML = mainHTML.replace("@{drillBean.fields}", fields.toString());
        mainHTML = mainHTML.replace("@{drillBean.columns}", columns.toString());
        mainHTML = mainHTML.replace("@{drillBean.values}", values.toString());
        // memberText is already HTML-escaped by describeMembers.
        mainHTML = mainHTML.replace("@{drillBean.context}", memberText);

      } catch (UnsupportedEncodingException ue) {
        throw new RuntimeException(ue.toString(), ue);

      }
      writeString(out, mainHTML);

    } catch (Throwable t) {
      // Every failure propagates to the caller unwrapped.
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

}
