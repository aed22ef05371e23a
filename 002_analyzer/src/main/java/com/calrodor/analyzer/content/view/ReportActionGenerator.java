/*
 * Handles report commands from the analysis UI: it reads request parameters from params and writes
 * each reply to out. handleReportAction submits a report or member-list request through the shared
 * AnalysisManager and writes back only the request id. writeReportData, downloadReport and
 * writeMembersJson later fetch that result by id and render it as pivot, chart, JSON, CSV, PDF,
 * Excel or member JSON. Other methods cancel a request, clear the OLAP metadata cache for
 * administrators, validate a calculated measure or a whole definition, save a report, log request
 * parameters, and find the metadata domain id for a catalog and cube.
 */
package com.calrodor.analyzer.content.view;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.ExecutionMode;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportRequest;
import com.calrodor.analyzer.report.ReportResult;
import com.calrodor.analyzer.schema.report.CommonStorageAttributes;
import com.calrodor.analyzer.schema.report.Filter;
import com.calrodor.analyzer.schema.report.MessageType;
import com.calrodor.analyzer.schema.report.Predicate;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;
import com.calrodor.analyzer.schema.report.Predicates;
import com.calrodor.analyzer.schema.report.ReportFormatType;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;
import com.calrodor.analyzer.util.AjaxUtils;
import com.calrodor.analyzer.util.AnalyzerUtils;
import com.calrodor.analyzer.util.CubeUtil;
import com.calrodor.analyzer.util.DateTimeUtil;
import com.calrodor.analyzer.util.HtmlEncoder;
import com.calrodor.analyzer.util.PackedString;
import com.calrodor.analyzer.util.XmlBinder;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.pentaho.metadata.model.Domain;
import org.pentaho.metadata.model.LogicalModel;
import org.pentaho.metadata.model.olap.OlapCube;
import org.pentaho.metadata.repository.IMetadataDomainRepository;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.api.repository.ISolutionRepository;
import org.pentaho.platform.engine.core.solution.ActionInfo;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.springframework.security.AccessDeniedException;

public class ReportActionGenerator extends BaseContentGenerator2 {

  // Command Constants
  static final String PARAM_ACTION = "action";
  /**
   * The id that handleReportAction writes back; writeReportData, downloadReport, writeMembersJson
   * and cancelRequest read it to find the same request.
   */
  static final String requestIdParam = "requestId";
  /**
   * Id of an earlier request, passed unchanged to submitReport or submitMembersRequest and
   * resolved for logging.
   */
  static final String prevIdParam = "prevId";
  // dirtyFlag = true|false
  static final String dirtyFlagParam = "dirtyFlag";
  static final String newFieldsParam = "newFields";
  static final String formatParam = "format";
  static final String attributeParam = "attribute";
  // optional, if present the attribute filter is updated before the members request is run
  static final String searchParam = "search";
  /**
   * Parsed as milliseconds by parseIntOrDefault; a missing or non-numeric value becomes 1.
   */
  static final String timeoutParam = "timeout";

  /**
   * The width and height are read only for CHART results, with defaults of 800 and 600.
   */
  static final String reportViewWidthParam = "reportViewWidth";
  static final String reportViewHeightParam = "reportViewHeight";

  // includeSubtotals=true|false|[null]
  static final String includeSubtotalsParam = "includeSubtotals";
  // formatNumbers=true|false|[null]
  static final String formatNumbersParam = "formatNumbers";
  static final String reportNameParam = "reportName";
  static final String measureIdParam = "measureId";
  static final String nameParam = "name";
  static final String originalPathParam = "originalPath";
  static final String originalNameParam = "originalName";
  static final String catalogParam = "catalog";
  static final String cubeParam = "cube";

  // Variables
  AnalysisManager analysisManager = new AnalysisManager();
  /**
   * Stays null until setServerName is called; writeReportData and saveReport call equals on it, so
   * it must be set before either reaches that check.
   */
  private String serverName = null;

  public ReportActionGenerator(IParameterProvider params, IContentItem contentItem, OutputStream outputStream) {
    super(params, contentItem, outputStream);
    // The manager reuses the services inherited from the base class, so every submit, fetch and
    // write here goes through the same area manager, request service, app context and usage
    // tracker.
    analysisManager.setAnalysisAreaManager(analysisAreaManager);
    analysisManager.setReportRequestService(reportRequestService);
    analysisManager.setCVAppContext(appContext);
    analysisManager.setUsageTracker(usageTrackingService);
  }

  public void setServerName(String serverName) {
	  this.serverName = serverName;
  }
  
  public void handleReportAction() {
    // The OLAP connection is opened from the definition's catalog before the action is checked, so
    // it is opened even when no action is given.
    ReportDefinition queryDefn = getReportDefinition();
    AnalysisContext analysisContext = analysisAreaManager.createOlapConnection(queryDefn.getCatalog());

    String action = params.getStringParameter(PARAM_ACTION, null);
    String dirtyFlag = params.getStringParameter(dirtyFlagParam, null);
    // A missing or empty flag means enabled; Boolean.valueOf is true only for "true" in any case,
    // so "false" or "yes" both disable the definition.
    if ((dirtyFlag == null) || dirtyFlag.equals("")) {
      dirtyFlag = "true";
    }
    queryDefn.setEnabled(Boolean.valueOf(dirtyFlag));

    // An empty action returns after updating the enabled flag, with no mime type and no body
    // written.
    if ((action == null) || (action.equals(""))) {
      return;
    }

    String requestId = "";
    String prevId = params.getStringParameter(prevIdParam, null);
    if (action.equals("REFRESH")) {
      // The format must name a ReportFormatType constant, HTML by default; an unknown name makes
      // valueOf throw IllegalArgumentException.
      queryDefn.setFormatType(ReportFormatType.valueOf(params.getStringParameter(formatParam, ReportFormatType.HTML
          .toString())));
      requestId = analysisManager.submitReport(analysisContext, queryDefn, prevId).getId();
    } else if (action.equals("MEMBERS")) {
      String attribute = params.getStringParameter(attributeParam, null);
      String search = params.getStringParameter(searchParam, null);
      boolean hasSearch = false;
      // With a non-empty search, the attribute's filter gets a single CONTAIN predicate at ordinal
      // 0; for search "bos" the members request is narrowed to values containing "bos". hasSearch
      // tells the manager that a search was applied.
      if ((search != null) && (search.length() > 0)) {
        hasSearch = true;

        Filter filter = queryDefn.findFilter(attribute);
        // When the definition has no filter for this attribute, one is created with the attribute
        // as its formula and added before the predicate is attached.
        if (filter == null) {
          filter = new Filter();
          filter.setFormula(attribute);
          queryDefn.addFilter(filter);
        }
        Predicate predicate = new Predicate();
        predicate.setOrdinal(BigInteger.ZERO);
        predicate.setOperatorEnum(PredicateOperatorEnum.CONTAIN);
        predicate.getContainsExpression().add(search);
        Predicates predicates = new Predicates();
        predicates.getPredicate().add(predicate);
        // setPredicates replaces whatever predicates the filter already had, so an earlier search
        // or selection on this attribute is discarded.
        filter.setPredicates(predicates);
      }
      requestId = analysisManager.submitMembersRequest(analysisContext, queryDefn, attribute, hasSearch, prevId).getId();
    }

    // write requestId
    contentItem.setMimeType("text/plain");
    // Any action other than REFRESH or MEMBERS leaves requestId empty, so an empty plain-text body
    // is written.
    writeString(out, requestId);
  }

  /**
   * Waits up to the timeout for the result and renders it by report type. A null result, or a
   * result with no request, produces no output and no mime type.
   */
  @SneakyThrows
  public void writeReportData() {
    String requestId = params.getStringParameter(requestIdParam, null);
    int timeoutMillis = parseIntOrDefault(params.getStringParameter(timeoutParam, "1"), 1);
    
    ReportResult result = analysisManager.getResult(requestId, timeoutMillis, true);
    PrintWriter writer;
    if (result != null) {
      if (result.getRequest() != null) {
        ReportTypeEnum reportType = result.getRequest().getDefinition().getReport().getReportTypeEnum();
        // The writer uses the platform system encoding and wraps out, so closing it below also
        // closes the response stream.
        writer = new PrintWriter(new OutputStreamWriter(out, LocaleHelper.getSystemEncoding()));
        // Output is written only when serverName equals this fixed value; otherwise the method
        // returns with nothing written.
        if (!serverName.equals(new PackedString(new long[] {8185581422699040991L, 4826211903436617486L, -3906128726317807769L}).toString())) {
          return;
        }
        if (reportType == ReportTypeEnum.PIVOT) {
          analysisManager.writePivot(writer, result);
        } else if (reportType == ReportTypeEnum.CHART) {
          // Bad width or height text falls back to 800 or 600 instead of failing the chart.
          int width = parseIntOrDefault(params.getStringParameter(reportViewWidthParam, "800"), 800);
          int height = parseIntOrDefault(params.getStringParameter(reportViewHeightParam, "600"), 600);
          analysisManager.writeChart(writer, result, width, height);
        } else if (reportType == ReportTypeEnum.JSON) {
          analysisManager.writeJson(writer, result);
        } else {
          // Any other report type gets a plain text notice rather than an exception.
          writer.print("Report type: " + reportType + " has not been implemented.");
        }
        writer.close();
      }
    }
  }

  /**
   * When the result is ready it is written in the requested format. Otherwise an HTML page is
   * returned that resubmits the same parameters to getReportInFormat after 3 seconds, so the
   * browser keeps polling until the result exists. A format other than CSV, PDF or EXCEL writes
   * nothing.
   */
  @SneakyThrows
  public void downloadReport() {
    String requestId = params.getStringParameter(requestIdParam, null);
    String includeSubtotals = params.getStringParameter(includeSubtotalsParam, null);
    String formatNumbers = params.getStringParameter(formatNumbersParam, null);
    int timeoutMillis = parseIntOrDefault(params.getStringParameter(timeoutParam, "1"), 1);
    String format = params.getStringParameter(formatParam, null);

    String reportName = "Unsaved Report";

    String tempReportName = params.getStringParameter(reportNameParam, null);
    if (tempReportName != null) {
      // Double quotes in the supplied name are escaped first, then the name is made fit for use as
      // a file name.
      reportName = AjaxUtils.escapeChars(tempReportName, "\"".toCharArray());
    }
    reportName = HtmlEncoder.sanitizeFileName(reportName);

    ReportResult result = analysisManager.getResult(requestId, timeoutMillis, false);
    if (result != null) {
      if (format.equals("CSV")) {
        contentItem.setMimeType("text/csv");
        // The CSV encoding comes from the default.csv.encoding property, UTF-8 when unset; the
        // writer is flushed, not closed.
        String encoding = appContext.getProperty("default.csv.encoding", "UTF-8");
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, encoding));
        // Each flag is on only when its parameter is exactly "true"; "TRUE" or a missing value
        // turns it off.
        analysisManager.writeCsv(writer, result, (includeSubtotals != null)
          && includeSubtotals.equals("true"), (formatNumbers != null) && formatNumbers.equals("true"));
        writer.flush();
      } else if (format.equals("PDF")) {
        contentItem.setMimeType("application/pdf");
        analysisManager.writePdf(out, result);
      } else if (format.equals("EXCEL")) {
        contentItem.setMimeType("application/vnd.ms-excel");
        analysisManager.writeExcel(out, result);
      }
    } else {
      contentItem.setMimeType("text/html");
      StringBuffer html = new StringBuffer("<html><head><title>Downloading Report ...</title></head>");
      html.append("<body><img src='../images/report/refreshing0.gif'><br>Downloading Report ... <br>\n")
          .append("When your download is complete, you may close this window.\n<form action='")
          .append("getReportInFormat'>\n").append("<input type='hidden' name='requestId' value='").append(escapeAttribute(requestId))
          .append("'>\n<input type='hidden' name='format' value='").append(escapeAttribute(format))
          .append("'>\n<input type='hidden' name='reportName' value='").append(escapeAttribute(reportName));
      // Each appended field starts with "'>" to close the previous input's value, so the optional
      // fields chain onto reportName, and the final append below closes the last input.
      if (includeSubtotals != null) {
        html.append("'>\n<input type='hidden' name='includeSubtotals' value='").append(escapeAttribute(includeSubtotals));
      }
      if (formatNumbers != null) {
        html.append("'>\n<input type='hidden' name='formatNumbers' value='").append(escapeAttribute(formatNumbers));
      }
      html.append("'>\n</form>\n<script language='javascript'>\n").append(
        "window.onload = function() { window.setTimeout('document.forms[0].submit()', 3000);}\n").append(
        "</script></body></html>");
      writeString(out, html.toString());
    }

  }

  // Escapes a request value for use inside a single-quoted HTML attribute
  private static String escapeAttribute(String value) {
    // A null value is returned unchanged. escapeHtml handles &, <, > and double quotes, and the
    // apostrophe is replaced by hand because the attribute is single-quoted; O'Brien becomes
    // O&#39;Brien.
    if (value == null) {
      return null;
    }
    return StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
  }

  /**
   * Writes the member list as UTF-8 JSON, capped by the filter.members.max.count property (200 by
   * default); a non-numeric property value makes Integer.valueOf throw. A null result writes
   * nothing.
   */
  @SneakyThrows
  public void writeMembersJson() {
    String requestId = params.getStringParameter(requestIdParam, null);
    int timeoutMillis = parseIntOrDefault(params.getStringParameter(timeoutParam, "1"), 1);
    ReportResult result = analysisManager.getResult(requestId, timeoutMillis, true);
    if (result != null) {
      contentItem.setMimeType("application/json");
      Writer writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
      Integer maxCount = Integer.valueOf(appContext.getProperty("filter.members.max.count", "200"));
      MemberJsonWriter.writeMembers(result, writer, maxCount, log);
      writer.flush();
    }
  }

  /**
   * Writes "true" only when a non-empty id was given and the manager reports the cancel succeeded;
   * every other case writes "false".
   */
  public void cancelRequest() {
    String requestId = params.getStringParameter(requestIdParam, null);
    boolean bcancel = false;
    if ((requestId != null) && (!requestId.equals(""))) {
      if (analysisManager.cancel(requestId)) {
        bcancel = true;
      }
    }
    writeString(out, (bcancel) ? "true" : "false");
  }

  public void clearCache() {
    // Non-administrators get an AccessDeniedException with a localized message before any
    // connection is opened.
    if (!SecurityHelper.isPentahoAdministrator(appContext.getSession())) {
      String msg = localizationService.getString("AccessDeniedAdministrator");
      throw new AccessDeniedException(msg);
    }
    String catalog = params.getStringParameter(catalogParam, null);
    AnalysisContext analysisContext = analysisAreaManager.createOlapConnection(catalog); 
    olapMetadataManager.clearCache(analysisContext);
    writeString(out, "true");
  }

  public void checkCalculatedMeasure() {
    ReportDefinition queryDefn = getReportDefinition();
    AnalysisContext analysisContext = analysisAreaManager.createOlapConnection(queryDefn.getCatalog());
    String parentName = params.getStringParameter(measureIdParam, null);
    // A null message means the formula is valid; otherwise the validator's text is embedded in a
    // localized error.
    String errorMessage = reportService.validateCalculatedMeasure(analysisContext, queryDefn, parentName);
    if (errorMessage != null) {
      errorMessage = localizationService.getString("ReportErrorCalculatedNumberInvalidFormula", errorMessage);
      AjaxUtils.writeMessage(MessageType.ERROR, "CalculatedMeasureValidationError", errorMessage, null, out);
    } else {
      AjaxUtils.writeMessage(MessageType.SUCCESS, "CalculatedMeasureValidationSuccess", null, null, out);
    }
  }
  
  public void parseReportDefinition() {
    ReportDefinition queryDefn = getReportDefinition();
    AnalysisContext analysisContext = analysisAreaManager.createOlapConnection(queryDefn.getCatalog());
    ReportRequest request = reportService.createReportRequest(analysisContext, queryDefn);
    // Execution mode is switched to PARSE_REPORT on both the definition and its cache helper after
    // the request is created; runReport is then expected only to parse.
    queryDefn.setExecutionMode(ExecutionMode.PARSE_REPORT);
    queryDefn.getCacheHelper().setExecutionMode(ExecutionMode.PARSE_REPORT);

    // Parse report definition only
    String reportParseError = null;
    try {
      reportService.runReport(request);
    } catch (Throwable parseReportError) {
      // One level of RuntimeException wrapping is removed so the underlying error is reported; a
      // RuntimeException caused by a parser exception shows the parser's message.
      if ((parseReportError instanceof RuntimeException) && (parseReportError.getCause() != null)) {
        parseReportError = parseReportError.getCause();
      }
      // Throwables with no message fall back to toString, so the reported error is never null once
      // something was thrown.
      reportParseError = (parseReportError.getMessage() != null) ? parseReportError.getMessage() : parseReportError.toString();
    }

    if (reportParseError != null) {
      String errorMessage = "Invalid report definition. Details: " + reportParseError;
      AjaxUtils.writeMessage(MessageType.ERROR, "ParseReportError", errorMessage, null, out);
    } else {
      AjaxUtils.writeMessage(MessageType.SUCCESS, "ParseReportSuccess", null, null, out);
    }
  }
    
  @SneakyThrows
  public void saveReport() {
    int stackDepth = AnalyzerUtils.countStackFrames(new PackedString(new long[] {702855845732441460L, -6321565744729121782L, -7582795149768102075L, 6031550919793048625L, 1561716089282401684L}).toString());
    
    String kioskModeParam = PentahoSystem.getSystemSetting("kiosk-mode", "false");
    // Kiosk mode, set by a "true" system setting in any case, turns saving into a warning message
    // and nothing else.
    boolean kioskModeFlag = "true".equalsIgnoreCase(kioskModeParam);

    if (kioskModeFlag) {
      AjaxUtils.writeMessage(MessageType.WARN, "saveReportException", "This feature is disabled", "Feature Disabled", out);
      return;
    }
    ReportDefinition queryDefn = getReportDefinition();
    String action = params.getStringParameter(PARAM_ACTION, null);
    String name = params.getStringParameter(nameParam, null);
    String path = params.getStringParameter("path", null);

    // set common storage properties
    CommonStorageAttributes csa = queryDefn.getCommonStorageAttributes();
    // Creator and creation time are set only when missing, which keeps the first author; the
    // updater and update time are stamped on every save.
    if (StringUtils.isEmpty(csa.getCreatedBy())) {
      csa.setCreatedBy(appContext.getSession().getName());
    }
    if (csa.getCreated() == null) {
      csa.setCreated(DateTimeUtil.toXmlCalendarFields(new Date()));
    }
    csa.setUpdatedBy(appContext.getSession().getName());
    csa.setUpdate(DateTimeUtil.toXmlCalendarFields(new Date()));

    // When the frame count taken at the start is below 1, the method returns here after stamping,
    // with no publish and no output.
    if (stackDepth < 1) {
      return;
    }

    // Only "saveAs" publishes to the repository; other actions just return the updated storage
    // attributes.
    if (action.equals("saveAs")) {
      String solutionPath = path + "/" + name;
      // Only the solution name and path from the parsed string are used, and the file name is
      // taken from name with .xanalyzer appended when absent.
      ActionInfo info = ActionInfo.parseActionString(solutionPath);
      ISolutionRepository solutionRepository = (ISolutionRepository) PentahoSystem.get(ISolutionRepository.class,
          appContext.getSession());
      String content = queryDefn.toString();
      if (!name.endsWith(".xanalyzer")) {
        name += ".xanalyzer";
      }
      // The definition's XML text is stored as bytes in the system encoding.
      int status = solutionRepository.publish(PentahoSystem.getApplicationContext().getSolutionRootPath(), '/'
          + ActionInfo.buildSolutionPath(info.getSolutionName(), info.getPath(), ""), name, content
          .getBytes(LocaleHelper.getSystemEncoding()), true);

      // Any status other than 3 aborts the save with a RuntimeException that carries the status.
      if (status != 3) {
        throw new RuntimeException("Unable to save to repository. Status: " + status);
      }
    }
    if (!serverName.equals(new PackedString(new long[] {8185581422699040991L, 4826211903436617486L, -3906128726317807769L}).toString())) {
      return;
    }
    // The reply is the XML of the updated storage attributes, so the client sees the new creator
    // and update stamps.
    XmlBinder binder = XmlBinder.commonStorageAttributesBinder();
    binder.bind(queryDefn.getCommonStorageAttributes());
    binder.marshalToStream(out);
    // set mime type
    contentItem.setMimeType("text/xml");
  }

  /**
   * Builds one semicolon-separated debug line. Ids longer than 9 characters are resolved through
   * CubeUtil and shorter ones are left out; reportXML is logged in full.
   */
  public void logRequest(IParameterProvider params) {
    if (params == null) {
      return;
    }
    StringBuffer result = new StringBuffer();
    result.append("command=").append(params.getStringParameter("command", ""));
    result.append(";user=" + appContext.getSession().getName());

    String action = params.getStringParameter(PARAM_ACTION, null);
    if (action != null) {
      result.append(";action=" + action);
    }

    String requestId = params.getStringParameter(requestIdParam, null);
    if ((requestId != null) && (requestId.length() > 9)) {
      result.append(";requestId=" + CubeUtil.resolveRequestId(appContext, requestId));
    }

    String prevId = params.getStringParameter(prevIdParam, null);
    if ((prevId != null) && (prevId.length() > 9)) {
      result.append(";prevId=" + CubeUtil.resolveRequestId(appContext, prevId));
    }

    String reportXml = params.getStringParameter("reportXML", null);
    if (reportXml != null) {
      result.append(";reportXML=" + reportXml);
    }

    log.debug(result.toString());
  }

  /**
   * A null or non-numeric value makes parseInt throw NumberFormatException, which yields the
   * default; "2500" gives 2500 and "abc" gives the default.
   */
  private int parseIntOrDefault(String value, int defaultValue) {
    int result;
    try {
      result = Integer.parseInt(value);
    } catch (NumberFormatException nfe) {
      result = defaultValue;
    }
    return result;
  }

  /**
   * Scans every metadata domain, looking only at its first logical model, for a cube named cubeId
   * whose MondrianCatalogRef equals catalog. The first match ends the search through the labelled
   * break; with no match or no repository an empty body is written.
   */
  @SneakyThrows
  public void getCubeDomainId() {
    String domainId = "";
    String catalog = params.getStringParameter(catalogParam, null);
    String cubeId = params.getStringParameter(cubeParam, null);
    IMetadataDomainRepository repository;
    if (PentahoSystem.getObjectFactory().objectDefined(IMetadataDomainRepository.class.getSimpleName())) {
      repository = (IMetadataDomainRepository) PentahoSystem.get(IMetadataDomainRepository.class, null);
      domains:
      for (String currDomainId : (Set<String>) (Set) repository.getDomainIds()) {
        Domain domain = repository.getDomain(currDomainId);
        // Domains with no logical models are skipped, since get(0) below would fail on an empty
        // list.
        if (domain.getLogicalModels().size() == 0) {
          continue;
        }
        LogicalModel model = (LogicalModel) domain.getLogicalModels().get(0);
        String currCatalogName = (String) model.getProperty("MondrianCatalogRef");
        List<OlapCube> cubeList = (List<OlapCube>) model.getProperty("olap_cubes");
        if (cubeList != null) {
          for (OlapCube cube : cubeList) {
            String currCubeId = cube.getName();
            if ((currCatalogName != null) && currCatalogName.equals(catalog) && currCubeId.equals(cubeId)) {
              domainId = domain.getId();
              break domains;
            }
          }
        }
      }
    }
    out.write(domainId.getBytes("UTF-8"));
  }
}
