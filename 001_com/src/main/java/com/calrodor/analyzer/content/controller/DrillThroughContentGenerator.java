/*
 * Produces drill-through detail rows for one cell of an analysis report, either as CSV or as an
 * HTML page that carries JSON. The constructor reads the column and row index parameters and runs
 * executeDrillQuery at once. That method renders the report to find the cell, rewrites the
 * report's MDX into a DRILLTHROUGH statement filtered to that cell's members, and keeps the open
 * Statement and ResultSet in fields. writeCsv or writeJsonPage then reads at most maxRows rows and
 * closes both, so only the first writer call on an instance can read data. Column headers use
 * labels collected by getParameterValues and toFormatString while the RETURN clause is built.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.content.AnalyzerContentGenerator;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.QueryResultInfo;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.report.mdx.MDXConstants;
import com.calrodor.analyzer.report.mdx.MDXGenerator;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.MeasureHelp;
import com.calrodor.analyzer.schema.report.DrillColumn;
import com.calrodor.analyzer.schema.report.ReportFormatType;
import com.calrodor.analyzer.service.impl.HelpGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mondrian.rolap.RolapUtil;
import mondrian.xmla.XmlaHandler;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.olap4j.Cell;
import org.olap4j.OlapException;
import org.olap4j.Position;
import org.olap4j.metadata.Member;
import org.owasp.encoder.Encode;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPluginResourceLoader;
import org.pentaho.platform.api.repository.IContentItem;

public class DrillThroughContentGenerator extends AnalyzerContentController {

  /**
   * The generated MDX is logged under RolapUtil's logger category, so turning on debug for that
   * category shows the drill statement.
   */
  private static Logger log2 = Logger.getLogger(RolapUtil.class);
  static final String colIndexParam = "colIndex";
  static final String rowIndexParam = "rowIndex";

  public static final String drillLinksDisabledProperty = "report.drill.links.disabled";
  ReportRunService drillHelper;
  /**
   * Caps the rows written by either output method.
   */
  int maxRows;

  private String colIndexValue;
  private String rowIndexValue;
  private ResultSet resultSet;
  private Statement statement;
  /**
   * The drill-through row count reported by XmlaExtra, or -1 when no XmlaExtra is available.
   */
  private int drillThroughCount;
  /**
   * An HTML-encoded line of "level: member - " pairs that describes the drilled cell.
   */
  private String drillContext;
  /**
   * Maps a level or measure name to its display label. A name stays here only while it has been
   * seen exactly once.
   */
  private Map<String, String> columnAliases = new HashMap<String, String>();
  /**
   * Names that appeared more than once; they are kept here so later occurrences cannot put an
   * alias back.
   */
  private Set<String> duplicateLabels = new HashSet<String>();

  public DrillThroughContentGenerator(IParameterProvider requestParameterProvider, IContentItem contentItem,
                                      OutputStream outputStream) throws OlapException, SQLException {
    super(null, requestParameterProvider, contentItem, outputStream);
    drillHelper = new ReportRunService(reportRequestService, analysisAreaManager, usageTrackingService);
    try {
      // Integer.parseInt throws NumberFormatException for a missing property (null) as well as for
      // non-numeric text, so both cases fall back to 10000.
      maxRows = Integer.parseInt(analyzerSettings.getProperty("report.drill.max.rows"));
    } catch (NumberFormatException e) {
      log.error("Unable to set max drill through rows", e);
      maxRows = 10000;
    }
    colIndexValue = requestParameterProvider.getStringParameter(colIndexParam, null);
    rowIndexValue = requestParameterProvider.getStringParameter(rowIndexParam, null);
    // The drill query runs during construction, so OLAP and SQL errors surface from the
    // constructor, and the fields below are set before any writer is called.
    executeDrillQuery();
  }

  public void writeCsv() throws SQLException, IOException {
    contentItem.setMimeType("text/csv");

    // the CSV encoding is configurable.
    String encoding = analyzerSettings.getProperty("default.csv.encoding", "UTF-8");
    // An unknown encoding name makes OutputStreamWriter throw UnsupportedEncodingException before
    // any data is read.
    PrintWriter printWriter =  new PrintWriter(new OutputStreamWriter(outputStream, encoding));
    try {
      ResultSetMetaData metaData = resultSet.getMetaData();
      int columnCount = metaData.getColumnCount();
      for (int i = 0; i < columnCount; i++) {
        if(i != 0) {
          printWriter.append(",");
        }
        String columnHeader = getColumnHeader(metaData, i);
        writeCsvValue(printWriter, columnHeader);
      }
      printWriter.append(MDXConstants.LINE_SEPARATOR);

      // Encode the values and write row at a time.
      int x = 0;
      // resultSet.next() is evaluated before the count test, so once maxRows is reached the cursor
      // moves one row further, but that row is never written.
      while (resultSet.next() && x < maxRows) {
        for (int i = 0; i < columnCount; i++) {
          if (i != 0) {
            printWriter.append(",");
          }
          writeCsvValue(printWriter, resultSet.getString(i + 1));
        }
        x++;
        printWriter.append(MDXConstants.LINE_SEPARATOR);
      }
    } finally {
      // Closing in finally releases the statement even when writing a value fails.
      if (resultSet != null) {
        resultSet.close();
      }
      if (statement != null) {
        statement.close();
      }
    }
    // Closing the PrintWriter also closes the caller's output stream.
    printWriter.close();
  }

  /**
   * Every value is quoted, inner quotes are doubled, and null becomes an empty quoted field. For
   * example, a"b is written as "a""b".
   */
  private void writeCsvValue(Writer printWriter, String value) throws IOException {
    printWriter.append("\"");
    if(value != null) {
      printWriter.append(value.replace("\"", "\"\""));
    }
    printWriter.append("\"");
  }

  /**
   * Walks the members of one report row or column entry and appends "level label: member caption -
   * " for each member that is not a measure, with both parts HTML-encoded. Null members are
   * skipped, and the result keeps a trailing " - ".
   */
  private String describeMembers(QueryResultInfo queryResultInfo, String catalog, HelpGenerator helpGenerator) {
    StringBuilder context = new StringBuilder();
    List data = Arrays.asList(queryResultInfo.getMembers());
    Iterator members = data.iterator();
    while (members.hasNext()) {
      Member member = (Member) members.next();
      if (member != null) {
        String levelFormula = member.getLevel().getUniqueName();
        String memberLabel = Encode.forHtml(member.getCaption());
        if (!MDXParseUtil.isMeasure(member)) {
          AttributeHelp ah = helpGenerator.getAttributeHelp(catalog, levelFormula);
          String levelLabel = Encode.forHtml(ah.getPresentationFieldHelp().getDisplayLabel());
          context.append(levelLabel).append(": ").append(memberLabel);
          context.append(" - ");
        }
      }
    }
    return context.toString();
  }

  private void executeDrillQuery() throws OlapException, SQLException {
    ReportConnectionHolder context = createReportContextFromRequest();
    ReportDefinition report = context.getReportDefinition();
    report.setFormatType(ReportFormatType.HTML);

    AnalysisContext loader = context.getConnection();
    // The report is run once and its grid read back by request id, so the cell's position objects
    // and coordinates can be used to build the filter.
    String key = drillHelper.runReport(loader, report, null).getRequestId();
    HelpGenerator helpGenerator = analysisAreaManager.getHelpGenerator(loader);
    ReportGrid reportData = drillHelper.getReportRequest(key, -1, true);
    Cell cell = null;
    // When a row index and a grid column index are both present, the cell is addressed by both
    // parameters. The context is then described from the row entry chosen by colIndex and the
    // column entry chosen by rowIndex. Otherwise only colIndex is used. A missing or non-numeric
    // colIndex throws NumberFormatException here.
    if(rowIndexValue != null && reportData.getColumnIndex() != null) {
      // both a column and a row index are given.
      cell = reportData.getCell(Integer.parseInt(colIndexValue), Integer.parseInt(rowIndexValue));
      drillContext = describeMembers(reportData.getRows()[Integer.parseInt(colIndexValue)], report.getCube(), helpGenerator);
      QueryResultInfo info2 = reportData.getColumns()[Integer.parseInt(rowIndexValue)];
      drillContext += describeMembers(info2, report.getCube(), helpGenerator);
    } else {
      // only a column index is given.
      cell = reportData.getRowCell(Integer.parseInt(colIndexValue));
      drillContext = describeMembers(reportData.getRows()[Integer.parseInt(colIndexValue)], report.getCube(), helpGenerator);
    }
    drillThroughCount = -1;
    XmlaHandler.XmlaExtra extra = reportData.getContext().getXmlaExtra();
    if(extra != null) {
      drillThroughCount = extra.getDrillThroughCount(cell);
    }
    StringBuilder columnDef = new StringBuilder();

    // The first coordinate selects the column position. A second coordinate, present only when the
    // grid has rows, selects the row position.
    List<Integer> coordinates = cell.getCoordinateList();
    Position pos = (Position) reportData.getColumnPositions().get(coordinates.get(0));
    boolean first = true;
    // Builds a conjunction such as "[Product].CurrentMember Is [Product].[Cars] AND
    // [Region].CurrentMember Is [Region].[East]", with one test for each member of the column
    // position.
    for (Member member : pos.getMembers()) {
      if (!first) {
        columnDef.append(" AND ");
      }
      columnDef.append(member.getHierarchy().getUniqueName());
      columnDef.append(".CurrentMember Is ");
      columnDef.append(member.getUniqueName());
      first = false;
    }
    StringBuilder rowDef = new StringBuilder();
    first = true;
    if(coordinates.size() > 1) {
      pos = (Position) reportData.getRowPositions().get(coordinates.get(1));
      for (Member member : pos.getMembers()) {
        if (!first) {
          rowDef.append(" AND ");
        }
        rowDef.append(member.getHierarchy().getUniqueName());
        rowDef.append(".CurrentMember Is ");
        rowDef.append(member.getUniqueName());
        first = false;
      }
    }

    String mdx = reportRequestService.getReportMDX(loader, report);
    // The rewrite works on plain text and depends on the generator putting MDXGenerator.separator
    // after SELECT and after each ON clause. For example, "SELECT{sep}X ON COLUMNS{sep}" becomes
    // "DRILLTHROUGH{sep}SELECT{sep}FILTER(X,(cond)) ON COLUMNS{sep}". If a pattern is not found,
    // its replace silently changes nothing.
    mdx = "DRILLTHROUGH " + MDXGenerator.separator + mdx;
    mdx = mdx.replace("SELECT" + MDXGenerator.separator, "SELECT" + MDXGenerator.separator + "FILTER(");
    mdx = mdx.replace(" ON COLUMNS" + MDXGenerator.separator, ",(" + columnDef.toString() + ")) ON COLUMNS" + MDXGenerator.separator);
    // The row axis is wrapped in FILTER only when the cell has a row coordinate, and in that case
    // every "NON EMPTY" followed by the separator is removed.
    if(coordinates.size() > 1) {
      mdx = mdx.replace("ON COLUMNS" + MDXGenerator.separator + ",", "ON COLUMNS" + MDXGenerator.separator + ",FILTER(");
      mdx = mdx.replace(" ON ROWS" + MDXGenerator.separator, ",(" + rowDef.toString() + ")) ON ROWS" + MDXGenerator.separator);
      mdx = mdx.replace("NON EMPTY" + MDXGenerator.separator, "");
    }
    // Columns whose hidden flag is exactly "true" are left out of RETURN. Each listed value is
    // also passed to getParameterValues so that its header label can be found later.
    if(report.getDrillColumnList().size()> 0) {
      boolean firstReturn = true;
      StringBuilder builder = new StringBuilder();
      builder.append(" RETURN ");
      for(DrillColumn drillColumn : report.getDrillColumnList()) {
        if (!"true".equals(drillColumn.getHidden())) {
          if (!firstReturn) {
            builder.append(", ");
          }
          firstReturn = false;
          builder.append(drillColumn.getValue());
          getParameterValues(drillColumn.getValue());
        }
      }
      mdx += builder.toString();
    }
    if(log2.isDebugEnabled()) {
      log2.debug(mdx);
    }
    Connection connection = loader.getConnection();
    // The statement stays open for the writers. It is closed here only when executeQuery fails,
    // and the exception is rethrown.
    statement = connection.createStatement();
    try {
      resultSet = statement.executeQuery(mdx);
    } catch (SQLException e) {
      statement.close();
      throw e;
    }
  }

  public void writeJsonPage() throws SQLException, IOException, JSONException {
    JSONArray jfields = new JSONArray();
    JSONArray jcolumns = new JSONArray();
    JSONArray jdata = new JSONArray();
    try {
      ResultSetMetaData metaData = resultSet.getMetaData();
      int columnCount = metaData.getColumnCount();
      for(int i = 0; i < columnCount; i++) {
        JSONObject field = new JSONObject();
        field.put("name", i);
        int columnType = metaData.getColumnType(i + 1);
        // Integer types map to "int" and the JDBC floating and decimal types map to "float". Every
        // other type, dates included, is declared as "string".
        switch(columnType) {
          case Types.INTEGER:
          case Types.BIGINT:
          case Types.SMALLINT:
            field.put("type", "int");
            break;
          case Types.DOUBLE:
          case Types.DECIMAL:
          case Types.NUMERIC:
          case Types.FLOAT:
          case Types.REAL:
            field.put("type", "float");
            break;
          default:
            field.put("type", "string");
        }
        jfields.put(field);
        JSONObject column = new JSONObject();

        column.put("header", getColumnHeader(metaData, i));
        column.put("sortable", true);
        column.put("width", 200);
        column.put("dataIndex", i);
        jcolumns.put(column);
      }
      int x = 0;
      while (resultSet.next() && x < maxRows) {
        JSONArray row = new JSONArray();
        for (int i = 0; i < columnCount; i++) {
          // Values are always sent as strings, whatever type the field declares.
          row.put(resultSet.getString(i + 1));
        }
        x++;
        jdata.put(row);
      }
    } finally {
      if(this.resultSet != null) {
        this.resultSet.close();
      }
      if(this.statement != null) {
        this.statement.close();
      }
    }
    IPluginResourceLoader resLoader = analyzerSettings.getResLoader();
    String text = null;
    try {
      text =
        resLoader.getResourceAsString(AnalyzerContentGenerator.class, "views/drill.html");
      // The warning is shown only when the reported count exceeds maxRows, for example 25000 rows
      // against 10000. The count of -1 used when no count is available does not trigger it.
      if(drillThroughCount > maxRows) {
        text = text.replace("@{drillBean.rowcount}",
          localizedMessages.getString("DrillRowCountWarning", Integer.toString(maxRows), Integer.toString(drillThroughCount)));
      } else {
        text = text.replace("@{drillBean.rowcount}", "");
      }
      // Each index becomes an integer literal or the word null before it is put into the page.
      text = text.replace("@{drillBean.indexes}", formatIndex(colIndexValue) + "," + formatIndex(rowIndexValue));
      text = text.replace("@{drillBean.rowcount}", jfields.toString());
      text = text.replace("@{drillBean.fields}", jfields.toString());
      text = text.replace("@{drillBean.columns}", jcolumns.toString());
      text = text.replace("@{drillBean.values}", jdata.toString());
      // drillContext is inserted without further encoding because describeMembers has already
      // HTML-encoded its parts.
      text = text.replace("@{drillBean.context}", drillContext);
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex.toString(), ex);
    }
    writeString(outputStream, text);
  }

  /**
   * Normalizes an index parameter so that only integer text or "null" is produced. For example,
   * "007" gives "7", and "abc" or a missing value gives "null".
   */
  private static String formatIndex(String value) {
    if (value == null) {
      return "null";
    }
    try {
      return Integer.toString(Integer.parseInt(value));
    } catch (NumberFormatException e) {
      return "null";
    }
  }

  /**
   * The index i is zero-based while JDBC columns start at 1. A non-null alias replaces the label;
   * otherwise the label from the result set is used as it stands.
   */
  private String getColumnHeader(ResultSetMetaData metaData, int i) throws SQLException {
    String columnLabel = metaData.getColumnLabel(i + 1);
    if(columnAliases.containsKey(columnLabel) && columnAliases.get(columnLabel) != null) {
      columnLabel = columnAliases.get(columnLabel);
    }
    return columnLabel;
  }

  /**
   * Looks up the drill column's value as an attribute first and then as a measure, and records its
   * display label. A value that matches neither adds no alias.
   */
  private void getParameterValues(String value) {
    HelpGenerator helpGenerator = analysisAreaManager.getHelpGenerator(createReportContextFromRequest().getConnection());
    String catalog = createReportContextFromRequest().getReportDefinition().getCube();
    AttributeHelp ah = helpGenerator.getAttributeHelp(catalog, value);
    MeasureHelp mh = helpGenerator.getMeasureHelp(catalog, value);
    if(ah != null) {
      toFormatString(ah.getLevel(), ah.getPresentationFieldHelp().getDisplayLabel());
    } else if(mh != null) {
      toFormatString(mh.getMeasureName(), mh.getPresentationFieldHelp().getDisplayLabel());
    }
  }

  /**
   * Empty or null names are ignored. The first occurrence of a name stores its label. A second
   * occurrence removes the alias and marks the name as a duplicate, so from then on that column
   * shows its raw label.
   */
  private void toFormatString(String name, String label) {
    if(name == null || name.isEmpty() ) {
      return;
    }
    if(columnAliases.containsKey(name) || duplicateLabels.contains(name)) {
      columnAliases.remove(name);
      duplicateLabels.add(name);
    } else {
      columnAliases.put(name, label);
    }
  }
}
