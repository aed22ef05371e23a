/*
 * Runs the report commands a client sends as request parameters, and writes each reply to the
 * output stream. handleAction starts a report run or a member lookup in the background and replies
 * with a request id. writeReport, downloadReport and getMembers later pass that id back through
 * the requestId parameter, with a timeout, to fetch the finished grid and render it, download it
 * or list its members. The other commands parse, validate, save, cancel or clear a cache, or look
 * up a metadata domain. All of them share reportHelper and the parameter provider, content item
 * and output stream inherited from the superclass, and most dispose their analysis connection in a
 * finally block.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.report.ReportRequest;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.AttributeTypeEnum;
import com.calrodor.analyzer.schema.report.CommonStorageAttributes;
import com.calrodor.analyzer.schema.report.Filter;
import com.calrodor.analyzer.schema.report.Member;
import com.calrodor.analyzer.schema.report.Message;
import com.calrodor.analyzer.schema.report.MessageType;
import com.calrodor.analyzer.schema.report.Predicate;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;
import com.calrodor.analyzer.schema.report.Predicates;
import com.calrodor.analyzer.schema.report.ReportFormatType;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;
import com.calrodor.analyzer.xml.util.XMLUtil;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.util.AjaxMessageWriter;
import com.calrodor.analyzer.util.CubeNameHelper;
import com.calrodor.analyzer.util.DateUtils;
import com.calrodor.analyzer.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;

import mondrian.rolap.RolapUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.pentaho.metadata.model.Domain;
import org.pentaho.metadata.model.LogicalModel;
import org.pentaho.metadata.model.olap.OlapCube;
import org.pentaho.metadata.repository.IMetadataDomainRepository;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.PentahoAccessControlException;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.UnifiedRepositoryException;
import org.pentaho.platform.api.repository2.unified.data.simple.SimpleRepositoryFileData;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.springframework.security.access.AccessDeniedException;

/**
 * Content handler for analyzer report commands.
 * 
 */
public class ReportContentHandler extends AnalyzerContentController implements Serializable {
  private static final long serialVersionUID = -5650501490485679528L;

  /**
   * Names of the request parameters that the commands below read; the two public keys are also
   * readable from outside this class.
   */
  static final String requestIdKey = "requestId";
  static final String actionKey = "action";
  static final String prevIdKey = "prevId";
  static final String dirtyFlagKey = "dirtyFlag";
  static final String newFieldsKey = "newFields";
  static final String formatKey = "format";
  static final String attributeKey = "attribute";
  static final String searchKey = "search";
  static final String timeoutKey = "timeout";
  public static final String reportViewWidthKey = "reportViewWidth";
  public static final String reportViewHeightKey = "reportViewHeight";
  static final String includeSubtotalsKey = "includeSubtotals";
  static final String formatNumbersKey = "formatNumbers";
  static final String reportNameKey = "reportName";
  static final String nameKey = "name";
  static final String originalPathKey = "originalPath";
  static final String originalNameKey = "originalName";
  static final String catalogKey = "catalog";
  static final String cubeKey = "cube";

  /**
   * Field initializers run after the superclass constructor returns, so the three services handed
   * to the run service are whatever the superclass has set by that point.
   */
  ReportRunService reportHelper = new ReportRunService(reportRequestService, analysisAreaManager, usageTrackingService);

  private static Logger logger = Logger.getLogger(RolapUtil.class);

  public ReportContentHandler(final IParameterProvider parameterProvider,
      final IContentItem contentItem, final OutputStream outputStream) {
    super(null, parameterProvider, contentItem, outputStream);
  }

  /**
   * Builds the report definition and connection from the request, and then acts on the action
   * parameter. REFRESH starts a report run. MEMBERS starts a member lookup for one attribute after
   * pruning filters and, when needed, adding a default search or relative date filter. Either
   * action replies with the new request id as plain text, which the client later passes to
   * writeReport, downloadReport or getMembers.
   */
  public void handleAction() throws IOException {
    ReportConnectionHolder ch = createReportContextFromRequest();
    ReportDefinition reportDefinition = ch.getReportDefinition();
    AnalysisContext reportContext = ch.getConnection();

    String action = parameterProvider.getStringParameter(actionKey, null);
    String dirtyFlag = parameterProvider.getStringParameter(dirtyFlagKey, null);
    // A missing or empty flag counts as dirty. Boolean.valueOf is true only for "true" in any
    // case, so a value such as "1" or "yes" marks the report clean.
    if(dirtyFlag == null || dirtyFlag.equals("")) {
      dirtyFlag = "true";
    }
    reportDefinition.setDirty(Boolean.valueOf(dirtyFlag));

    // With no action nothing is written at all. An action other than REFRESH or MEMBERS still
    // replies with the empty requestId as text/plain.
    if (action != null && !action.equals("")) {
      String requestId = "";
      String prevId = parameterProvider.getStringParameter(prevIdKey, null);
      if(action.equals("REFRESH")){
        // The format name goes through enum valueOf, so it must match a ReportFormatType constant
        // exactly or an IllegalArgumentException is thrown; when the parameter is absent, HTML is
        // used.
        reportDefinition.setFormatType(ReportFormatType.valueOf(parameterProvider.getStringParameter(formatKey, ReportFormatType.HTML.toString())));
        ReportRequestResult backgroundThread = reportHelper.runReport(reportContext, reportDefinition, prevId);
        reportHelper.logReportStart(pentahoSession, reportDefinition);
        requestId = backgroundThread.getRequestId();
      }
      else if(action.equals("MEMBERS")){
        String name = parameterProvider.getStringParameter(attributeKey, null);
        String search = parameterProvider.getStringParameter(searchKey, null);

        //exclude existing filters on the same hierarchy unless they are at a shallower level
        int depth = analysisAreaManager.getHierarchyLevel(
          reportContext,
          reportDefinition.getCube(),
          name).getDepth();
        // The requested attribute's hierarchy and level depth are compared with each existing
        // filter. For example, if the attribute sits at depth 3, a same-hierarchy filter at depth
        // 2 is kept and sets hasFilter, while one at depth 3 or 4 is dropped.
        String selectedHierarchy = MDXParseUtil.extractHierarchy(name, reportDefinition.isSelectionFlag());

        List<Filter> filters  = reportDefinition.getFilterList();
        List<Filter> updatedFilters = new ArrayList<Filter>();
        boolean hasFilter = false;
        for(Filter f : filters){
          if(!MDXParseUtil.extractHierarchy(f.getFormula(), reportDefinition.isSelectionFlag()).equals(selectedHierarchy)){
            //it is OK to retain filters from different hierarchies
            updatedFilters.add(f);
            continue;
          }
          //else compare level depths, retain shallower filter
          if(analysisAreaManager.getHierarchyLevel(
              reportContext,
              reportDefinition.getCube(),
              f.getFormula()).getDepth() < depth){
            updatedFilters.add(f);
            hasFilter = true; // a shallower filter on the same hierarchy is kept
          }
        }
        // The filter list is emptied and refilled in place instead of being swapped for the new
        // list.
        filters.clear();
        filters.addAll(updatedFilters);

        Predicates predicates = null;
        // A non-empty search term becomes a single CONTAIN predicate at ordinal 0, and the default
        // relative date range below is then skipped.
        if(search != null && search.length() > 0){
          Predicate p = new Predicate();
          p.setOrdinal(BigInteger.ZERO);
          p.setOperatorEnum(PredicateOperatorEnum.CONTAIN);
          p.getContainsExpression().add(search);
          predicates = new Predicates();
          predicates.getPredicate().add(p);

        }
        else{
          AttributeHelp attributeHelp = analysisAreaManager.getAttributeHelp(
              reportContext,
              reportDefinition.getCube(),
              name);
          // A default relative date range is added only when the attribute's type is not
          // ATTRIBUTE, it has a date filter start, and no shallower filter on the same hierarchy
          // was kept, so a kept filter is not narrowed further.
          if(attributeHelp.getType() != AttributeTypeEnum.ATTRIBUTE &&
              attributeHelp.getDateFilterStart() != null && !hasFilter){
            predicates = new Predicates();

            // The start and end offsets pick one of three shapes, with ordinals numbered from 0
            // upward and signs dropped by Math.abs. If start is 0, the result is the selected
            // period plus the next |end| periods. If end is 0, it is the previous |start| periods
            // plus the selected period. Otherwise all three apply; for example, start -3 and end 2
            // give TIME_RANGE_PREV at pos 3, EQUAL at pos 0 and TIME_RANGE_NEXT at pos 2.
            if(attributeHelp.getDateFilterStart().intValue() == 0){
              //predicate 0 - selected period
              Predicate p = new Predicate();
              p.setOrdinal(BigInteger.ZERO);
              p.setOperatorEnum(PredicateOperatorEnum.EQUAL);
              Member m = new Member();
              m.setPos(BigInteger.ZERO);
              p.getMember().add(m);

              predicates.getPredicate().add(p);

              //predicate 1 - future periods
              Predicate p1 = new Predicate();
              p1.setOrdinal(BigInteger.ONE);
              p1.setOperatorEnum(PredicateOperatorEnum.TIME_RANGE_NEXT);
              Member m1 = new Member();
              m1.setPos(BigInteger.valueOf(Math.abs(attributeHelp.getDateFilterEnd().longValue())));
              p1.getMember().add(m1);

              predicates.getPredicate().add(p1);
            }
            else if(attributeHelp.getDateFilterEnd().intValue() == 0) {
              //predicate 0 - previous periods
              Predicate p = new Predicate();
              p.setOrdinal(BigInteger.ZERO);
              p.setOperatorEnum(PredicateOperatorEnum.TIME_RANGE_PREV);
              Member m = new Member();
              m.setPos(BigInteger.valueOf(Math.abs(attributeHelp.getDateFilterStart().longValue())));
              p.getMember().add(m);

              predicates.getPredicate().add(p);

              //predicate 1 - selected period
              Predicate p1 = new Predicate();
              p1.setOrdinal(BigInteger.ONE);
              p1.setOperatorEnum(PredicateOperatorEnum.EQUAL);
              Member m1 = new Member();
              m1.setPos(BigInteger.ZERO);
              p1.getMember().add(m1);

              predicates.getPredicate().add(p1);
            }
            else{
              //predicate 0 - previous periods
              Predicate p = new Predicate();
              p.setOrdinal(BigInteger.ZERO);
              p.setOperatorEnum(PredicateOperatorEnum.TIME_RANGE_PREV);
              Member m = new Member();
              m.setPos(BigInteger.valueOf(Math.abs(attributeHelp.getDateFilterStart().longValue())));
              p.getMember().add(m);

              predicates.getPredicate().add(p);

              //predicate 1 - selected period
              Predicate p1 = new Predicate();
              p1.setOrdinal(BigInteger.ONE);
              p1.setOperatorEnum(PredicateOperatorEnum.EQUAL);
              Member m1 = new Member();
              m1.setPos(BigInteger.ZERO);
              p1.getMember().add(m1);

              predicates.getPredicate().add(p1);

              //predicate 2 - future periods
              Predicate p2 = new Predicate();
              p2.setOrdinal(BigInteger.valueOf(2));
              p2.setOperatorEnum(PredicateOperatorEnum.TIME_RANGE_NEXT);
              Member m2 = new Member();
              m2.setPos(BigInteger.valueOf(Math.abs(attributeHelp.getDateFilterEnd().longValue())));
              p2.getMember().add(m2);

              predicates.getPredicate().add(p2);
            }
          }
        }

        // A new filter on the attribute is added only when a search or a date range produced
        // predicates; otherwise the lookup runs with just the pruned filters.
        if(predicates != null){
          Filter f = new Filter();
          f.setFormula(name);
          reportDefinition.addFilter(f);
          f.setPredicates(predicates);
        }

        // The lookup is submitted with the prevId from the request, and only the id of the
        // background request is kept for the reply.
        ReportRequestResult membersResult = reportHelper.getMembersResult(reportContext, reportDefinition, name, prevId, true);
        requestId = membersResult.getRequestId();
      }
      contentItem.setMimeType("text/plain");
      writeString(outputStream, requestId);
    }
  }

  /**
   * Waits up to the timeout for the run named by requestId and renders it; if no grid, or no
   * request inside it, comes back, nothing is written. A JSON report whose custom chart type
   * starts with "weka-" is streamed in binary form together with the content item. Other types go
   * through a text writer in the system encoding: PIVOT prints the full report, JSON prints a
   * summary, and any other type prints a not-implemented notice.
   */
  public void writeReport() throws Exception {
    String requestId = parameterProvider.getStringParameter(requestIdKey, null);
    // A missing timeout defaults to "1"; parseTimeout rounds the value to whole units.
    int timeout = parseTimeout(parameterProvider.getStringParameter(timeoutKey, "1"), 1);
    ReportGrid grid = reportHelper.getReportRequest(requestId, timeout, true);

    if (grid != null && grid.getRequest() != null) {
      try {//dispose connection from report url request context
        String sessionLocale =  parameterProvider.getStringParameter("sessionLocale", null);
        // An optional sessionLocale parameter overrides the locale before rendering, so localized
        // labels and formats follow the client's session.
        if (!StringUtils.isEmpty(sessionLocale)) {
          LocaleHelper.parseAndSetLocaleOverride(sessionLocale);
        }

        ReportTypeEnum reportType = grid.getRequest().toReportRecord().getReport().getReportTypeEnum();
        String reportSubType = grid.getRequest().getChartOptions().getCustomChartType();

        if(reportType == ReportTypeEnum.JSON && reportSubType.startsWith("weka-")){
          reportHelper.streamReportWithItem(outputStream, grid, contentItem);
        } else {
          PrintWriter out = new PrintWriter(new OutputStreamWriter(outputStream, LocaleHelper.getSystemEncoding()));
          if(reportType == ReportTypeEnum.PIVOT) {
            reportHelper.printReport(out, grid);
          }
          else if(reportType == ReportTypeEnum.JSON){
            reportHelper.printReportSummary(out, grid);
          }
          else{
            out.print("Report type: " + reportType + " has not been implemented.");
          }
          // Closing the PrintWriter flushes its buffer to the stream; it also closes the wrapped
          // OutputStreamWriter and therefore the output stream itself.
          out.close();
        }
      } finally {
        // The grid's connection is disposed even when rendering throws, and this is done only
        // after the grid was actually found.
        grid.getContext().dispose();
      }
    }
  }

  /**
   * Sends a finished report as a file download in the CSV, PDF or EXCEL format. If the run is not
   * ready within the timeout, it sends instead an HTML page whose form resubmits the same request
   * id, format and name to getReportInFormat after 3000 ms. The page keeps retrying this way until
   * the grid is available.
   */
  public void downloadReport() throws IOException {
    String requestId = parameterProvider.getStringParameter(requestIdKey, null);
    int timeout = parseTimeout(parameterProvider.getStringParameter(timeoutKey, "1"), 1);
    String format = parameterProvider.getStringParameter(formatKey, null);
    String reportName = localizedMessages.getString("reportNewName");
    String rnParam = parameterProvider.getStringParameter(reportNameKey, null);

    if (rnParam != null) {
      // Double quotes in a supplied name are escaped before the name is encoded as a file name;
      // without the parameter, the localized default name is used.
      reportName = AjaxMessageWriter.escapeChars(rnParam, new char[]{'\"'});
    }
    String encodedFileName = TextUtil.encodeFileName(reportName);
    ReportGrid grid = reportHelper.getReportRequest(requestId, timeout, false);
    if (grid != null) {
      contentItem.setName(encodedFileName);
      if (format.equals("CSV")) {
        contentItem.setMimeType("text/csv");
        // CSV output uses the encoding from the default.csv.encoding setting, or UTF-8 when that
        // setting is absent.
        String encoding = analyzerSettings.getProperty("default.csv.encoding", "UTF-8");

        PrintWriter out = new PrintWriter(new OutputStreamWriter(outputStream, encoding));
        reportHelper.printReportAsText(out, grid);
        // The writer is flushed but not closed, so the underlying output stream stays open after
        // the CSV text.
        out.flush();
      } else if(format.equals("PDF")){
        contentItem.setMimeType("application/pdf");
        reportHelper.streamReport(outputStream, grid);

      } else if(format.equals("EXCEL")){
        contentItem.setMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        reportHelper.streamReportData(outputStream, grid);
      }
    } else {
      //output transparent img and form for file download trigger
      contentItem.setMimeType("text/html");
      StringBuilder buffer = new StringBuilder("<html><head><title>Downloading Report ...</title></head>");
      buffer.append("<body><img src='../../images/report/refreshing0.gif'>"
          + "<br>Downloading Report ... <br>\n" +
          "When your download is complete, you may close this window.\n" +
          "<form action='");
      buffer.append("getReportInFormat").append("'>\n");
      // Every value placed in the page is escaped first. In this branch format is never
      // dereferenced, so a null format becomes null from escapeAttribute, and string concatenation
      // then writes the text null into the value.
      buffer.append("<input type='hidden' name='" + requestIdKey + "' value='" + escapeAttribute(requestId) + "'>\n");
      buffer.append("<input type='hidden' name='" + formatKey + "' value='" + escapeAttribute(format) + "'>\n");
      buffer.append("<input type='hidden' name='" + reportNameKey + "' value='" + escapeAttribute(encodedFileName)).append("'>\n");
      buffer.append("</form>\n<script language='javascript'>\n");
      buffer.append("window.onload = function() { window.setTimeout('document.forms[0].submit()', 3000);}\n");
      buffer.append("</script></body></html>");
      writeString(outputStream, buffer.toString());
    }
  }

  // escapes a value for use inside a single-quoted HTML attribute
  private static String escapeAttribute(String value) {
    // escapeHtml escapes quotes, ampersands and angle brackets but not the apostrophe. The replace
    // is needed because every value here sits inside a single-quoted attribute. For example, a'b<c
    // becomes a&#39;b&lt;c.
    return value == null ? null : StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
  }

  /**
   * Fetches a finished member lookup and writes its members as JSON, with the count limit taken
   * from the filter.members.max.count setting (default 200). The filter on the attribute counts as
   * relative when its first predicate's first member has a pos set. If such a relative filter
   * matched no column positions, the filter is removed and a fresh lookup over all members of the
   * attribute is run and fetched before writing.
   */
  public void getMembers() throws IOException {

    final String requestId = parameterProvider.getStringParameter(requestIdKey, null);
    final int timeout = parseTimeout(parameterProvider.getStringParameter(timeoutKey, "1"), 1);
    final String attribute = parameterProvider.getStringParameter(attributeKey, null);
    parameterProvider.getStringParameter(searchKey, null);

    ReportGrid grid = reportHelper.getReportRequest(requestId, timeout, true);
    if (grid != null) {
      try {//dispose connection from report url request context
        contentItem.setMimeType("application/json");
        Writer out = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));

        // this property only influences the first 'n' values returned for relative dates
        // (thus preventing long load times for large dimensions of relative dates like Date)
        // this property should not limit the results for non relative members
        int count = analyzerSettings.getIntProperty("filter.members.max.count", 200);
        boolean useRelativeMembersExclusively = false;

        //Verify filter type is relative based on the filters, if they exist
        Filter filter = grid.getRequest().findFilter(attribute);
        if (filter != null) {
          List<Predicate> predicates = filter.getPredicates().getPredicate();
          if (!predicates.isEmpty()) {
            // Take first predicate
            Predicate currPredicate = predicates.get(0);
            List<Member> members = currPredicate.getMember();

            //if pos is set then predicates is set for relative query
            if (!members.isEmpty() && members.get(0).getPos() != null) {
              useRelativeMembersExclusively = true;
            }
          }
        }

        //If filter type is relative and no relative periods were found,
        //then rerun report for all members of the attribute (not just filtered members)
        if(useRelativeMembersExclusively) {
          if (grid.getColumnPositions().size() == 0) {
            if (logger.isDebugEnabled()) {
              logger.debug("No relative time periods found in AnalyzerDateFilterStart and AnalyzerDateFilterEnd range.  Showing the first "
                  + count + " values.");
            }
            // The filter is removed from the grid's own request definition, which is then reused
            // for the lookup over all members; no previous id is passed for it.
            ReportDefinition rd = grid.getRequest();
            rd.removeFilter(attribute);
            ReportRequestResult r = reportHelper.getMembersResult(grid.getContext(), rd, attribute, null, false);
            String rid = r.getRequestId();
            grid = reportHelper.getReportRequest(rid, -1, true);
            // The fallback grid lists plain members, so the writer is told not to treat them as
            // relative periods.
            useRelativeMembersExclusively = false;
          }
        }

        MemberFilterJsonWriter.writeMembersJson(grid, out, count, log, localizedMessages, useRelativeMembersExclusively);
        out.flush();

      } finally {
        grid.getContext().dispose();
      }
    }
  }

  /**
   * Writes "true" only when a non-empty requestId is given and cancelReport returns true for it;
   * any other case writes "false".
   */
  public void hasReport() throws IOException {
    final String requestId = parameterProvider.getStringParameter(requestIdKey, null);
    if (requestId != null && !requestId.equals("") && reportHelper.cancelReport(requestId)) {
      writeString(outputStream, "true");
    } else {
      writeString(outputStream, "false");
    }
  }

  /**
   * Only an administrator may clear the cached OLAP metadata of the chosen catalog; others get
   * AccessDeniedException before anything is written. The temporary connection is disposed even if
   * clearing fails, and "true" is written only after the clear succeeds.
   */
  public void clearCache() throws IOException {
    if (SecurityHelper.getInstance().isPentahoAdministrator(pentahoSession)) {
      String selectedCatalog = parameterProvider.getStringParameter(catalogKey, null);
      AnalysisContext reportContext = null;
      try {
        reportContext = analysisAreaManager.createOlapConnection(selectedCatalog, getAnnotations());
        olapMetaDataManager.clearCache(reportContext);
      } finally {
        if (reportContext != null) {
          reportContext.dispose();
        }
      }
    } else {
      throw new AccessDeniedException(localizedMessages.getString("AccessDeniedAdministrator"));
    }
    writeString(outputStream, "true");
  }

  /**
   * Runs the report in PARSE_REPORT mode only to check that the definition is valid, and then
   * writes an ERROR or SUCCESS message.
   */
  public void parseReport() {
    ReportConnectionHolder ch = createReportContextFromRequest();
    ReportDefinition reportDefinition = ch.getReportDefinition();
    AnalysisContext reportContext = ch.getConnection();
    String message = null;
    try {
      ReportRequest request = reportParameterizer.createReportRequest(reportContext, reportDefinition);
      // The mode is set on both this definition and the one inside the built request, so it holds
      // whether or not the request holds this same object.
      reportDefinition.setExecutionMode(ReportDefinition.ExecutionMode.PARSE_REPORT);
      //update the report request definition
      request.getReportDefinition().setExecutionMode(ReportDefinition.ExecutionMode.PARSE_REPORT);
      reportParameterizer.runReport(request);
    } catch (Throwable e) {
      // One wrapping layer is peeled off. A RuntimeException that carries a cause reports the
      // cause's message, so a RuntimeException wrapping an error whose message is "x" yields
      // "Invalid report definition. Details: x".
      Throwable match = e;
      if(e instanceof RuntimeException && e.getCause() != null){
        match = e.getCause();
      }
      message = match.getMessage();
    } finally {
      reportContext.dispose();
    }
    if (message != null) {
      message = "Invalid report definition. Details: " + message;
      AjaxMessageWriter.writeMessage(MessageType.ERROR, "ParseReportError", message, outputStream);
    } else {
      AjaxMessageWriter.writeMessage(MessageType.SUCCESS, "ParseReportSuccess", null, outputStream);
    }
  }

  /**
   * Saves the report's storage attributes and, for the saveAs action, writes its XML to the
   * repository. It refuses with an ERROR message when kiosk mode is on. Other actions only refresh
   * the attributes and reply with the success message.
   */
  public void saveReport()
      throws JAXBException, PentahoAccessControlException, UnsupportedEncodingException {
    contentItem.setMimeType("text/xml");
    String kioskMode = PentahoSystem.getSystemSetting("kiosk-mode", "false");
    if ("true".equalsIgnoreCase(kioskMode)) {
      AjaxMessageWriter.writeMessage(MessageType.ERROR, "saveReportFailedDueToKioskMode",
          localizedMessages.getString("KioskModeSaveError"), outputStream);
      return;
    }
    ReportConnectionHolder ch = createReportContextFromRequest();
    ReportDefinition reportDefinition = ch.getReportDefinition();
    // Only the definition is needed, so the connection is closed at once.
    ch.close();

    String action = parameterProvider.getStringParameter(actionKey, null);
    String name = parameterProvider.getStringParameter(nameKey, null);
    String path = parameterProvider.getStringParameter("path", null);

    CommonStorageAttributes attributes = reportDefinition.getStorageAttributes();
    attributes.getPath().setName(name);
    attributes.getPath().setFolder(path);
    // Creator and creation date are filled in only when still empty, so a report that is saved
    // again keeps its original values; the updater and update time are set on every save.
    if (StringUtils.isEmpty(attributes.getCreatedBy())) {
      attributes.setCreatedBy(pentahoSession.getName());
    }
    if (attributes.getCreated() == null) {
      attributes.setCreated(DateUtils.formatDate(new Date()));
    }
    attributes.setUpdatedBy(pentahoSession.getName());
    attributes.setUpdate(DateUtils.formatDate(new Date()));

    if (action.equals("saveAs")) {
      IUnifiedRepository repository = PentahoSystem.get(IUnifiedRepository.class, pentahoSession);

      String xml = reportDefinition.toString();

      try {
        // The path parameter is looked up as a file. If it exists, its content, and its
        // description when that differs, is replaced. If not, a new unversioned file named name
        // plus ".xanalyzer" is created under the folder before the last slash; for example, the
        // path /public/reports/q1 gives the parent /public/reports.
        RepositoryFile file = repository.getFile(path);
        if (file != null) { //file exists, perform update
          if (file.getDescription() != reportDefinition.getDescription()) {
            file = new RepositoryFile.Builder(file).description("default", reportDefinition.getDescription()).build();
          }

          file = repository.updateFile(file, new SimpleRepositoryFileData(new ByteArrayInputStream(
              xml.getBytes(LocaleHelper.getSystemEncoding())),
            LocaleHelper.getSystemEncoding(), "application/xml"), "Updating existing file");
          if (file == null) {
            throw new RuntimeException("Unable to save" + path + " to repository.");
          }
        } else { //file does not exist yet, perform create

          file = repository.createFile(getParentFolderId(path.substring(0, path.lastIndexOf("/")), repository),
            new RepositoryFile.Builder(name + ".xanalyzer").versioned(false).title("default", reportDefinition.getReportName()).description(
              "default", reportDefinition.getDescription()).build(), new SimpleRepositoryFileData(new ByteArrayInputStream(
              xml.getBytes(LocaleHelper.getSystemEncoding())), LocaleHelper.getSystemEncoding(), "application/xml"),
            "Initial Checkin");
          if (file == null) {
            throw new RuntimeException("Unable to save" + path + " to repository.");
          }
        }
      } catch (UnifiedRepositoryException e) {
        // Repository errors are rethrown unchecked with their localized message, so no success
        // message is written.
        throw new RuntimeException("Unable to save to repository. Cause: " + e.getLocalizedMessage());
      }
    }
    // The reply echoes the updated storage attributes, including the created and updated fields,
    // as an XML message.
    Message message = new Message();
    message.setId("successfullySavedReport");
    message.setType(MessageType.SUCCESS);
    message.setCommonStorageAttributes(reportDefinition.getStorageAttributes());
    XMLUtil xmlUtil2 = XMLUtil.getXMLUtilMessageInstance();
    xmlUtil2.setElement(message);
    xmlUtil2.print(outputStream);
  }

  /**
   * Writes one debug line such as command=x;user=y;action=z. Ids longer than 9 characters are
   * shortened through CubeNameHelper.shorten, and ids of 9 characters or fewer are left out
   * entirely; any reportXML value is appended unchanged.
   */
  public void logRequest(IParameterProvider requestParams) {
    if (requestParams == null) { //can't do anything if we have no parameters
      return;
    }
    StringBuilder sb = new StringBuilder();
    sb.append("command=").append(requestParams.getStringParameter("command", ""));
    sb.append(";user=").append(pentahoSession.getName());
    String action = requestParams.getStringParameter(actionKey, null);
    if (action != null) {
      sb.append(";action=").append(action);
    }
    String requestId = requestParams.getStringParameter(requestIdKey, null);
    if (requestId != null && requestId.length() > 9) {
      sb.append(";requestId=").append(CubeNameHelper.shorten(requestId));
    }
    String prevId = requestParams.getStringParameter(prevIdKey, null);
    if (prevId != null && prevId.length() > 9) {
      sb.append(";prevId=").append(CubeNameHelper.shorten(prevId));
    }
    String report = requestParams.getStringParameter("reportXML", null);
    if (report != null) {
      sb.append(";reportXML=").append(report);
    }
    log.debug(sb.toString());
  }

  /**
   * Parses the value as a double and rounds it half up to an int, keeping the default when the
   * value is null or does not parse. For example, "2.5" gives 3, "-0.4" gives 0, "abc" gives the
   * default, and "1e20" saturates Math.round at Long.MAX_VALUE, which the int cast turns into -1.
   */
  private int parseTimeout(String value, int defaultValue) {
    if (value == null) {
      return defaultValue;
    } else {
      double defaultValueDouble = defaultValue;
      try {
        defaultValueDouble = Double.parseDouble(value);
      } catch (NumberFormatException e) {
        // keep the default value
      }
      return (int) Math.round(defaultValueDouble);
    }
  }

  /**
   * Searches every metadata domain's logical models for one whose MondrianCatalogRef equals the
   * catalog parameter and whose olap_cubes list holds a cube named like the cube parameter. The
   * first match ends both loops through the label, and its domain id is written as UTF-8; with no
   * match, nothing is written because the id stays empty.
   */
  public void getCubeDomainId() throws Exception {
    String catalog = parameterProvider.getStringParameter(catalogKey, null);
    String cube = parameterProvider.getStringParameter(cubeKey, null);
    String domainId = "";

    IMetadataDomainRepository mdr = PentahoSystem.get(IMetadataDomainRepository.class, null);
    checkDomain:
    for (String domain : mdr.getDomainIds()) {
      Domain d = mdr.getDomain(domain);
      if (d.getLogicalModels().size() == 0) {
        continue;
      }
      for (LogicalModel lm : d.getLogicalModels()) {
        String lmCatalog = (String) lm.getProperty("MondrianCatalogRef");
        List<OlapCube> olapCubes = (List<OlapCube>) lm.getProperty("olap_cubes");
        if (olapCubes == null) {
          continue;
        }
        for (OlapCube olapCube : olapCubes) {
          String lmCube = olapCube.getName();
          // The cube name is compared by calling equals on the model's cube, so a null cube
          // parameter never matches.
          if (lmCatalog != null && lmCatalog.equals(catalog) && lmCube.equals(cube)) {
            domainId = d.getId();
            break checkDomain;
          }
        }
      }
    }
    outputStream.write(domainId.getBytes("UTF-8"));
  }

  /**
   * Returns the repository id of the folder at the given path, which saveReport uses as the parent
   * of a new file.
   */
  private Serializable getParentFolderId(String path, IUnifiedRepository repository)
      throws UnsupportedEncodingException {
    RepositoryFile file = repository.getFile(path);
    return file.getId();
  }

  /**
   * Checks the calculated measure named by measureId against the current report definition. A
   * returned error text is placed into the localized invalid-formula message and written as ERROR;
   * otherwise SUCCESS is written, and the connection holder is closed in either case.
   */
  public void validateMeasure(){
    ReportConnectionHolder ch = createReportContextFromRequest();
    try {
      ReportDefinition reportDefinition = ch.getReportDefinition();
      String attribute = parameterProvider.getStringParameter("measureId", null);
      String err = this.reportParameterizer.validateCalculatedMeasure(ch.getConnection(), reportDefinition, attribute);
      if(err != null) {
        // If error, then get message
        String message = localizedMessages.getString("ReportErrorCalculatedNumberInvalidFormula", err);
        // Write error message to output
        AjaxMessageWriter.writeMessage(MessageType.ERROR, "CalculatedMeasureValidationError", message, outputStream);
      } else {
        // Write success message
        AjaxMessageWriter.writeMessage(MessageType.SUCCESS, "CalculatedMeasureValidationSuccess", null, outputStream);
      }
    } finally {
      ch.close();
    }
  }
}
