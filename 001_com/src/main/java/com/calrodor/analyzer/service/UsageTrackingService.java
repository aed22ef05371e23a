/*
 * Sends audit records for report runs through AuditHelper: start, end, cancellation and failure,
 * each keyed by the session and the request timer's id. Every method first asks isLog, which
 * allows only saved reports (a non-empty folder path) unless the report.audit.unsaved.reports
 * property is true. Start records a '~'-joined summary of catalog, cube and distinct field
 * formulas. End and cancellation record the output type and elapsed time divided by 1000. Failure
 * records the chain of causes, and summaries are cut to 1024 characters.
 */
package com.calrodor.analyzer.service;

import com.calrodor.analyzer.content.AnalyzerContentGenerator;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.RequestTimer;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Filter;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.Path;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.audit.AuditHelper;

public class UsageTrackingService implements Serializable {
  private static final long serialVersionUID = 2282682602780539952L;

  private static final String ANALYZER_NAME = "Analyzer";
  /**
   * Read once when the class loads; the default of false means unsaved reports are not audited.
   */
  private static final boolean logUnsavedReports = CVBaseAppContext.getInstance()
      .getBooleanProperty("report.audit.unsaved.reports", false);

  /**
   * Also the marker isLog tests for: any report whose path resolves to this label counts as
   * unsaved, including one whose folder is literally this text.
   */
  private static final String NEW_REPORT_LABEL = "New Analyzer Report";


  public enum AuditEvent {
    runReport,           // run a report
    reportException,     // exception
    downloadCSV,
    downloadPDF,
    downloadXLS
  }


  private String getMeasureLabel(Measure m) {
    return m.getFormula();
  }

  private String getAttributeLabel(Attribute f) {
    return f.getFormula();
  }

  private String createReportDefinitionSummary(ReportDefinition reportDefinition) {
    // A HashSet drops duplicate formulas and has no defined order; example: catalog C, cube Q and
    // formulas m1, r1 give "C~Q~m1~r1" or "C~Q~r1~m1".
    final Set<String> set = new HashSet<String>();

    for (Measure m : reportDefinition.getMeasures()) {
      set.add(getMeasureLabel(m));
    }

    for (Attribute f : reportDefinition.getRowAttributeList()) {
      set.add(getAttributeLabel(f));
    }

    for (Attribute f : reportDefinition.getColumnAttributeList()) {
      set.add(getAttributeLabel(f));
    }

    // Only the filter list is null-checked; measures and both attribute lists must be non-null.
    if (reportDefinition.getFilterList() != null) {
      for (Filter filter : reportDefinition.getFilterList()) {
        set.add(filter.getFormula());
      }
    }

    StringBuilder sb = new StringBuilder();
    sb.append(reportDefinition.getCatalog()).append("~").append(reportDefinition.getCube());
    for (String label : set) {
      sb.append("~").append(label);
    }

    return sb.toString();
  }

  /**
   * Log the start of a run.
   *
   * @param session          pentaho session
   * @param reportDefinition ReportDefinition
   */
  public void logRunReportStart(IPentahoSession session, ReportDefinition reportDefinition) {
    if (!isLog(reportDefinition)) {
      return;
    }

    final RequestTimer timer = reportDefinition.getRequestTimer();
    // The start record reports a duration of 0, since no time is measured yet.
    AuditHelper.audit(session.getId(),
        session.getName(),
        getPath(reportDefinition),
        AnalyzerContentGenerator.class.getName(),
        ANALYZER_NAME,
        "instance_start",
        timer.getRequestId(),
        truncateTo1024(createReportDefinitionSummary(reportDefinition)),
        0f,
        null);
  }

  /**
   * Log the end of a run. This does not log on a cancellation event.
   *
   * @param session          pentaho session
   * @param reportDefinition ReportDefinition
   */
  public void logRunReportEnd(IPentahoSession session, ReportDefinition reportDefinition) {
    // The timer is read before the isLog check, so it must be non-null even when nothing is
    // logged; cancelled runs are left to logRunReportCancelled.
    final RequestTimer timer = reportDefinition.getRequestTimer();

    if (!isLog(reportDefinition) || timer.isCancelled()) {
      return;
    }

    // Duration is getTotalTime divided by 1000f; example: 2500 gives 2.5.
    AuditHelper.audit(session.getId(),
        session.getName(),
        getPath(reportDefinition),
        AnalyzerContentGenerator.class.getName(),
        ANALYZER_NAME,
        "instance_end",
        timer.getRequestId(),
        getOutputType(reportDefinition),
        timer.getTotalTime() / 1000f,
        null);

  }

  /**
   * Log the end of a run that was cancelled
   *
   * @param session          pentaho session
   * @param reportDefinition ReportDefinition
   */
  public void logRunReportCancelled(IPentahoSession session, ReportDefinition reportDefinition) {
    if (!isLog(reportDefinition)) {
      return;
    }

    final RequestTimer timer = reportDefinition.getRequestTimer();
    AuditHelper.audit(session.getId(),
        session.getName(),
        getPath(reportDefinition),
        AnalyzerContentGenerator.class.getName(),
        ANALYZER_NAME,
        "cancelled",
        timer.getRequestId(),
        getOutputType(reportDefinition),
        timer.getTotalTime() / 1000f,
        null);
  }


  /**
   * Log a report exception
   *
   * @param session          pentaho session
   * @param reportDefinition ReportDefinition
   */
  public void logReportException(IPentahoSession session, ReportDefinition reportDefinition, Throwable e) {
    if (!isLog(reportDefinition)) {
      return;
    }

    final StringBuilder result = new StringBuilder();
    // Walks the cause chain, writing the simple class name plus "-message" for each throwable,
    // with ';' between them, and audits once at the end. Example: an IOException "x" caused by an
    // exception with a null message gives "IOException-x;" followed by that class name.
    while (true) {
      result.append(e.getClass().getSimpleName());

      if (e.getMessage() != null) {
        result.append("-").append(e.getMessage());
      }

      // Stops at a throwable with no cause or one whose cause equals itself.
      if ((e.getCause() == null) || e.equals(e.getCause())) {
        final RequestTimer timer = reportDefinition.getRequestTimer();
        AuditHelper.audit(session.getId(),
            session.getName(),
            getPath(reportDefinition),
            AnalyzerContentGenerator.class.getName(),
            ANALYZER_NAME,
            "instance_failed",
            timer.getRequestId(),
            truncateTo1024(result.toString()),
            timer.getTotalTime() / 1000f,
            null);
        break;
      }
      e = e.getCause();
      result.append(";");
    }
  }

  private String getPath(ReportDefinition reportDefinition) {
    Path path = reportDefinition.getStorageAttributes().getPath();
    // A null path, a null folder and an empty folder all fall back to NEW_REPORT_LABEL.
    if ((path != null) && (path.getFolder() != null) && (path.getFolder().length() != 0)) {
      return path.getFolder();
    }
    return NEW_REPORT_LABEL;
  }

  /**
   * Null passes through unchanged; longer text keeps its first 1024 characters.
   */
  private String truncateTo1024(String message) {
    if (message == null) {
      return null;
    }
    return message.substring(0, Math.min(1024, message.length()));
  }


  /**
   * Gives the format type name, '~', the report type name, and for JSON reports a further '~' with
   * the custom chart type.
   */
  private String getOutputType(ReportDefinition reportDefinition) {
    StringBuilder sb = new StringBuilder();
    sb.append(reportDefinition.getFormatType().name());
    sb.append("~").append(reportDefinition.getReportTypeEnum().name());
    if (reportDefinition.getReportTypeEnum().equals(ReportTypeEnum.JSON)) {
      sb.append("~").append(reportDefinition.getChartOptions().getCustomChartType());
    }
    return sb.toString();
  }


  private boolean isLog(ReportDefinition reportDefinition) {
    return !(getPath(reportDefinition).equals(NEW_REPORT_LABEL)) || logUnsavedReports;
  }


}
