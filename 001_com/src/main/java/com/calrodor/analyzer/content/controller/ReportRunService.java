/*
 * Wraps the report request service for controllers. It starts report and member requests, fetches
 * or cancels them by client request id, and renders a finished ReportGrid in one of several
 * formats. Incoming client ids go through CubeNameHelper.sanitizeRequestId and outgoing ids
 * through formatRequestId. Every rendering method except getReportKeys logs the end of the run to
 * usage tracking after its renderer finishes, so a renderer exception skips that log entry.
 * Starting a request with a non-empty client id first cancels the request registered under that
 * id.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportRequest;
import com.calrodor.analyzer.report.ReportRequestService;
import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.report.crosstab.CsvExporter;
import com.calrodor.analyzer.report.crosstab.ExcelReportRenderer;
import com.calrodor.analyzer.report.crosstab.PdfReportRenderer;
import com.calrodor.analyzer.report.crosstab.PivotTableRenderer;
import com.calrodor.analyzer.report.crosstab.ReportJsonGenerator;
import com.calrodor.analyzer.report.crosstab.WekaModelOutput;
import com.calrodor.analyzer.service.UsageTrackingService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.util.CubeNameHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.repository.IContentItem;

public class ReportRunService {
  

  private static final Log LOG = LogFactory.getLog(ReportRunService.class);
  static Log USAGE_LOG = LogFactory.getLog("usageTracking.event.runReport");
  
  public ReportRunService(ReportRequestService reportRequestService, AnalysisAreaManager analysisAreaManager, UsageTrackingService usageTrackingService) {

    this.reportRequestService = reportRequestService;
    this.analysisAreaManager = analysisAreaManager;
    this.usageTrackingService = usageTrackingService;
    
  }
  
  private ReportRequestService reportRequestService;
  private AnalysisAreaManager analysisAreaManager;
  private UsageTrackingService usageTrackingService;
  
  public void printReport(PrintWriter out, ReportGrid reportResult) throws IOException {
    new PivotTableRenderer(reportResult, analysisAreaManager).render(out);
    usageTrackingService.logRunReportEnd(reportResult.getSettings().getSession(), reportResult.getRequest());
  }

  public void printReportAsText(PrintWriter out, ReportGrid reportResult) throws IOException {
    new CsvExporter(reportResult, analysisAreaManager).export(out);
    usageTrackingService.logRunReportEnd(reportResult.getSettings().getSession(), reportResult.getRequest());
  }
  
  /**
   * PDF output; streamReportData below writes the Excel form and printReportSummary writes the
   * JSON summary.
   */
  public void streamReport(OutputStream oust, ReportGrid reportResult) throws IOException {
    new PdfReportRenderer(reportResult, analysisAreaManager).render(oust);
    usageTrackingService.logRunReportEnd(reportResult.getSettings().getSession(), reportResult.getRequest());
  }

  /**
   * Returns the report keys produced by the PDF renderer.
   * @param request Not used.
   * @param reportResult Must not be null.
   * @return list of report keys.
   * @throws IOException */
  public List<String> getReportKeys(HttpServletRequest request, ReportGrid reportResult) throws IOException {
    PdfReportRenderer renderer = new PdfReportRenderer(reportResult, analysisAreaManager);
    return renderer.getFilterSummary();
  }
  
  public void streamReportData(OutputStream oust, ReportGrid reportResult) throws IOException {
    new ExcelReportRenderer(reportResult, analysisAreaManager).writeReport(oust);
    usageTrackingService.logRunReportEnd(reportResult.getSettings().getSession(), reportResult.getRequest());
  }
  
  /**
   * The serialized-object MIME type is set only when the output reports an exported model, and
   * before any bytes are written; in that case contentItem must not be null.
   */
  public void streamReportWithItem(OutputStream oust, ReportGrid reportResult, IContentItem contentItem) throws Exception {
	  WekaModelOutput output = new WekaModelOutput(reportResult, analysisAreaManager);
      if(output.getExportModel()) {
    	  contentItem.setMimeType("application/x-java-serialized-object");
      }
	  output.write(oust);
	  usageTrackingService.logRunReportEnd(reportResult.getSettings().getSession(), reportResult.getRequest());
  }
  
  public void printReportSummary(PrintWriter out, ReportGrid reportResult) throws IOException {
    new ReportJsonGenerator(reportResult, analysisAreaManager).writeReport(out);
    usageTrackingService.logRunReportEnd(reportResult.getSettings().getSession(), reportResult.getRequest());    
  }
  
  /**
   * Returns whether the request's timer reports cancellation, or true when the service throws
   * IllegalStateException. The cancellation usage event is logged only when the service returned a
   * request, while the debug line is written in every case.
   */
  public boolean cancelReport(String clientRequestId) {
    String requestId = CubeNameHelper.sanitizeRequestId(clientRequestId);
    ReportRequest reportRequest = null;
    
    try {
      reportRequest = this.reportRequestService.cancel(requestId);
      return reportRequest.getReportDefinition().getRequestTimer().isCancelled();
    } catch(java.lang.IllegalStateException e) {
      return true;
    } finally {
      if(reportRequest != null) {
        this.usageTrackingService.logRunReportCancelled(reportRequest.getSession(), reportRequest.getReportDefinition());
      }
      LOG.debug("Report request canceled. The request id is: " + requestId);
    }
  } 
  
  public ReportRequestResult runReport(AnalysisContext reportContent, ReportDefinition reportDefinition, String clientRequestId){
    
    // The cancel result is ignored, and the new request starts either way.
    if(clientRequestId != null && !clientRequestId.equals("")){
      // Cancel pending request.
      cancelReport(clientRequestId);
    }
    
    ReportRequestResult requestResult = new ReportRequestResult();
    // The id comes from the new request started by the service and is formatted for the client;
    // the earlier client id is not carried over.
    requestResult.setRequestId(CubeNameHelper.formatRequestId(reportRequestService.runReport(reportContent, reportDefinition)));
    
    return requestResult;
  }
  
  public ReportRequestResult getMembersResult(AnalysisContext reportContent,
      ReportDefinition reportDefinition, String uniqueName, String clientRequestId, boolean includeExclude){
    
    if(clientRequestId != null && !clientRequestId.equals("")){
      // Cancel pending request.
      cancelReport(clientRequestId);
    }
    
    ReportRequestResult requestResult = new ReportRequestResult();
    // Same flow as runReport, but the service fetches members for uniqueName, with includeExclude
    // passed through.
    requestResult.setRequestId(CubeNameHelper.formatRequestId(reportRequestService.getMembers(reportContent, reportDefinition, uniqueName, includeExclude)));
    return requestResult;
  }
  
  public ReportGrid getReportRequest(
      String clientRequestId,
      int timeout,
      boolean wait) {

    ReportGrid reportResult;
    
    // Both a null id and the literal string "null" are rejected with an error log and a null
    // result.
    if(clientRequestId == null || clientRequestId.equals("null")){
      LOG.error("Invalid clientRequestId: " + clientRequestId);
      return null;
    }
    
    String requestId = CubeNameHelper.sanitizeRequestId(clientRequestId);
    
    // timeout and wait are passed to the service unchanged.
    reportResult = reportRequestService.get(requestId, timeout, wait);
    return reportResult;
  }
  
  /**
   * Records the start of a run; the rendering methods above record its end.
   */
  public void logReportStart(IPentahoSession session, ReportDefinition reportSpec){
    usageTrackingService.logRunReportStart(session, reportSpec);
  }
  
}
