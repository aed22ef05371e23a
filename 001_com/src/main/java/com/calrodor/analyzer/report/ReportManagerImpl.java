package com.calrodor.analyzer.report;

import com.calrodor.analyzer.datagrid.impl.AbstractDataGrid;
import com.calrodor.analyzer.datagrid.impl.CellSetDataGrid;
import com.calrodor.analyzer.datagrid.impl.EmptyDataGrid;
import com.calrodor.analyzer.datagrid.DataGrid;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.QueryAxis.AxisType;
import com.calrodor.analyzer.report.ReportDefinition.ExecutionMode;
import com.calrodor.analyzer.report.mdx.AnalyzerMember;
import com.calrodor.analyzer.report.mdx.MDXGenerator;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.report.Filter;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.Predicate;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;
import com.calrodor.analyzer.schema.report.Predicates;
import com.calrodor.analyzer.schema.report.ReportFormatType;
import com.calrodor.analyzer.schema.report.ReportRecord;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;
import com.calrodor.analyzer.schema.report.SummaryAcrossEnum;
import com.calrodor.analyzer.schema.report.SummaryFacet;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.ConfigurationException;
import com.calrodor.analyzer.service.ReportService;
import com.calrodor.analyzer.service.UsageTrackingService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.service.impl.HelpGenerator;
import com.calrodor.analyzer.util.CubeNameHelper;
import com.calrodor.analyzer.util.ReportUtil;
import com.calrodor.analyzer.xml.util.XMLUtil;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import mondrian.rolap.RolapUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.olap4j.CellSet;
import org.olap4j.OlapConnection;
import org.olap4j.PreparedOlapStatement;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;

/**
 * Report execution entry point: builds axes and filter state, generates MDX, runs it through
 * olap4j and shapes the result into a ReportGrid. Member-listing queries run through the same
 * private runReport on a separate definition.
 */
public class ReportManagerImpl implements ReportService, Serializable {
  private static final long serialVersionUID = 9158659987862303723L;
  static Log log = LogFactory.getLog(ReportManagerImpl.class);
  /**
   * Bound to the RolapUtil category, so MDX and event logs written here show up under Mondrian's
   * query logging whenever that category is at debug.
   */
  private static Logger logger = Logger.getLogger(RolapUtil.class);

  private AppContext cvAppContext;
  AnalysisAreaManager analysisAreaManager;

  UsageTrackingService usageTracker;

  /**
   * Static, so it applies to every instance; generateMDX adds the top/bottom calculated measure
   * only while this is true.
   */
  public static boolean topBottomMeasuresEnabled = false;

  /**
   * Creates a ReportManagerImpl.
   * 
   * @param analysisAreaManager
   *          area manager.
   */
  public ReportManagerImpl(final AnalysisAreaManager analysisAreaManager) {
    this.analysisAreaManager = analysisAreaManager;
  }

  public void setCVAppContext(final AppContext cvAppContext) {
    this.cvAppContext = cvAppContext;
  }

  public void setUsageTracker(final UsageTrackingService usageTracker) {
    this.usageTracker = usageTracker;
  }

  /**
   * Creates an instance of <code>ReportRequest</code> to be used when calling <code>runReport</code>.
   * 
   * @param reportContent
   *          a <code>AnalysisContext</code> object.
   * @param definition
   *          a <code>ReportDefinition</code> object.
   * @return <code>ReportRequest</code> object.
   */
  @Override
  public ReportRequest createReportRequest(final AnalysisContext reportContent, final ReportDefinition definition) {
    // Create a report request
    final ReportRequest request = newReportRequest(reportContent, definition);

    // Get the help generator instance associated with this report
    final HelpGenerator helpGenerator = analysisAreaManager.getHelpGenerator(reportContent);
    // Set if the report definition is using three part names to true/false depending on whether the help generator
    // returns true/false
    definition.setSelectionFlag((helpGenerator.usesThreePartNames() == null) ? false : helpGenerator
        .usesThreePartNames().booleanValue());

    // Tag the event log with the request id
    definition.getRequestTimer().setRequestId(request.getRequestId());

    return request;
  }

  // Returns ReportRequest
  ReportRequest newReportRequest(final AnalysisContext reportContent, final ReportDefinition definition) {
    // The session comes from PentahoSessionHolder, so this must run on the thread that holds the
    // caller's session.
    return new ReportRequest(PentahoSessionHolder.getSession(), reportContent, definition);
  }

  /**
   * Executes a report as defined in <code>ReportDefinition</code>.
   * 
   * @param reportRequest
   *          a <code>ReportRequest</code> object.
   * @return a <code>ReportGrid</code> object with the report contents.
   */
  @Override
  public ReportGrid runReport(final ReportRequest reportRequest) {

    // Perform basic sanity checks on the report specification
    analysisAreaManager.validateReport(reportRequest);

    // Tell the query log whether this request is to be logged
    ReportQueryLog.setLogging(reportRequest.isAdministrator());

    return runReport(reportRequest, reportRequest.getReportDefinition());
  }

  /**
   * Returns the members in the requested level.
   * 
   * @param reportRequest
   *          a <code>ReportRequest</code> object.
   * @param levelFormula
   *          a <code>String</code> containing the formula for the level to list members for.
   * @param respectFilters
   *          a <code>boolean</code> indicating whether or not to respect filters on the current report.
   * @param topCount
   *          an <code>int</code> indicating the number of members to return, or -1 for all.
   * @return a <code>ReportGrid</code> with the members.
   */
  @Override
  public ReportGrid getMembersByLevel(final ReportRequest reportRequest, final String levelFormula,
      final boolean respectFilters, final int topCount) {
    final ReportDefinition reportSpec = reportRequest.getReportDefinition();
    // Only checked when assertions are enabled; a member listing must not itself ask for a member
    // listing.
    assert reportSpec.getExecutionMode() != ExecutionMode.GET_MEMBERS_BY_LEVEL;

    final String hierarchyName = MDXParseUtil.extractHierarchy(levelFormula, reportSpec.isSelectionFlag());

    // Create a new ReportDefinition
    final ReportDefinition newReportSpec = new ReportDefinition();

    newReportSpec.setExecutionMode(ExecutionMode.GET_MEMBERS_BY_LEVEL);
    newReportSpec.getRequestTimer().setRequestId(reportRequest.getRequestId());
    newReportSpec.getRequestTimer().setMode(ExecutionMode.GET_MEMBERS_BY_LEVEL);
    newReportSpec.setCatalog(reportSpec.getCatalog());
    newReportSpec.setCube(reportSpec.getCube());
    newReportSpec.setSelectionFlag(reportSpec.isSelectionFlag());
    newReportSpec.createColumnAttribute(levelFormula);
    newReportSpec.setShowRowGrandTotal(false);
    newReportSpec.setShowColumnGrandTotal(false);

    // Copy over the filters on the hierarchy being listed, without their conditions and top/bottom settings
    for (final Filter eachFilter : reportSpec.getFiltersByHierarchy(hierarchyName)) {
      final Filter newFilter = new Filter();
      newFilter.setFormula(eachFilter.getFormula());
      newFilter.setPredicates(eachFilter.getPredicates());
      newFilter.setConditions(null);
      newFilter.setTopBottom(null);
      newReportSpec.getFilterList().add(newFilter);
    }
    // If we want to respect any filters currently in the report, copy them over
    // to the new report
    if (respectFilters) {
      // Add any filters to the new report definition except any from the hierarchy we
      // had already copied over
      for (final Filter eachFilter : reportSpec.getFilterList()) {
        // Filters on the listed hierarchy were already copied above; skipping them here avoids
        // adding them twice.
        if (MDXParseUtil.extractHierarchy(eachFilter.getFormula(), reportSpec.isSelectionFlag()).equals(hierarchyName)) {
          continue;
        }
        final Filter newFilter = new Filter();
        newFilter.setFormula(eachFilter.getFormula());
        newFilter.setPredicates(eachFilter.getPredicates());
        newFilter.setConditions(null);
        newFilter.setTopBottom(null);
        newReportSpec.getFilterList().add(newFilter);
      }
      // copy over all the "plain" measures
      for (final Measure eachMeasure : reportSpec.getMeasures()) {
        // Only VALUE measures are copied; derived measure types are left out of the listing.
        if (eachMeasure.getMeasureTypeEnum() == MeasureTypeEnum.VALUE) {
          newReportSpec.addMeasure(eachMeasure);
        }
      }

    }

    // The limit applies only when the property is on (default true), topCount is not -1, and no
    // filter or measure was copied. For example, topCount 100 adds a TOP_COUNT 100 predicate on
    // levelFormula.
    if (cvAppContext.getBooleanProperty("filter.dialog.useTopCount", true) && topCount != -1
        && newReportSpec.getFilterList().isEmpty() && newReportSpec.getMeasures().isEmpty()) {
      final Predicate predicate = new Predicate();
      predicate.setCount(BigInteger.valueOf(topCount));
      predicate.setOperatorEnum(PredicateOperatorEnum.TOP_COUNT);
      final Filter filter = new Filter();
      filter.setFormula(levelFormula);
      final Predicates predicates = new Predicates();
      predicates.getPredicate().add(predicate);
      filter.setPredicates(predicates);
      newReportSpec.addFilter(filter);
    }
    final ReportGrid result = runReport(reportRequest, newReportSpec);

    // Reached only on success; on failure runReport rethrows before this point.
    final String message = newReportSpec.getRequestTimer().toString();
    log.debug(message);
    if (logger.isDebugEnabled()) {
      logger.debug(message);
    }
    return result;
  }

  /*
   * This method executes the current report to determine which members in which level to show in the member filter
   * dialog. It runs a copy of the original report with filter conditions and top/bottom settings removed, no totals,
   * and percentage measures turned into plain values.
   * 
   * @param reportRequest A ReportRequest object @return A ReportGrid of members
   */
  private ReportGrid getMembersByReport(final ReportRequest reportRequest) {
    ReportDefinition reportSpec = null;
    try {
      // Round-tripping through XML gives an independent definition, so the changes below never
      // touch the caller's report. A JAXB failure is rethrown unchecked.
      final ReportRecord recordBean = (ReportRecord) XMLUtil.getXMLUtilReportRecordInstance().read(
          reportRequest.getReportDefinition().toString());
      reportSpec = new ReportDefinition(recordBean);
    } catch (final JAXBException e) {
      throw new RuntimeException(e);
    }

    // A definition already in this mode must not start another members-by-report run.
    if (reportSpec.getExecutionMode() == ExecutionMode.GET_MEMBERS_BY_REPORT) {
      throw new IllegalStateException();
    }
    // The listing needs detail members only, so all totals are turned off.
    reportSpec.setShowRowGrandTotal(false);
    reportSpec.setShowColumnGrandTotal(false);
    reportSpec.setShowSubTotals(false);

    for (final Filter filter : reportSpec.getFilterList()) {
      filter.setConditions(null);
      filter.setTopBottom(null);
    }

    // Change all percentage measures (PCTOF and PCTRSUM) to VALUE Measures so they don't show up as a percentage
    for (final Measure measure : reportSpec.getMeasureList()) {
      final MeasureTypeEnum type = measure.getMeasureTypeEnum();
      if (type == MeasureTypeEnum.PCTOF || type == MeasureTypeEnum.PCTRSUM) {
        measure.setMeasureTypeEnum(MeasureTypeEnum.VALUE);
      }
    }

    reportSpec.setExecutionMode(ExecutionMode.GET_MEMBERS_BY_REPORT);
    reportSpec.getRequestTimer().setRequestId(reportRequest.getRequestId());
    reportSpec.getRequestTimer().setMode(ExecutionMode.GET_MEMBERS_BY_REPORT);
    reportSpec.getReport().setCube(reportRequest.getReportDefinition().getCube());
    final ReportGrid result = runReport(reportRequest, reportSpec);

    final String message = reportSpec.getRequestTimer().toString();
    log.debug(message);
    if (logger.isDebugEnabled()) {
      logger.debug(message);
    }
    return result;
  }

  /**
   * This is the core code used by all methods to run a report.
   * 
   * @param reportRequest
   *          A ReportRequest object
   * @param reportDefinition
   *          A ReportDefinition object
   * @return A ReportGrid object
   */
  private ReportGrid runReport(final ReportRequest reportRequest, final ReportDefinition reportDefinition) {
    // Interruption is checked before starting, after prepare, after building the grid and after
    // processing. Each check throws RequestException.
    if (Thread.currentThread().isInterrupted()) {
      throw new RequestException(reportRequest);
    }

    // Make the request refer to this definition
    if (reportRequest.getReportDefinition() != reportDefinition) {
      // Nested member queries reuse the caller's request, so their definitions are added to it
      // here.
      reportRequest.addDefinition(reportDefinition);
    }
    // Update to the latest report specification version, if needed
    ReportUpgrader.upgrade(reportDefinition.getReport(), reportDefinition.getUiAttributes());
    if (logger.isDebugEnabled()) {
      logger.debug(reportDefinition.toString());
    }
    // Start the event log for this query
    reportDefinition.getRequestTimer().markStarted();

    // Now execute the report
    ReportGrid result = null;
    try {
      AbstractDataGrid dataGrid = null;

      final ReportContext queryContext = new ReportContext(reportRequest, reportDefinition);

      // Determine which axes and where to perform filtering
      setupQueryAxis(reportRequest, reportDefinition, queryContext);

      // Generate MDX needed to also generate the result data
      final String mdx = generateMDX(reportRequest, reportDefinition, queryContext);

      // Now actually execute the report and collect the result
      if (log.isInfoEnabled()) {
        log.info(mdx);
      }
      final OlapConnection connection = reportRequest.getConnection();
      CellSet cells = null;
      try {
        if (logger.isDebugEnabled()) {
          logger.debug(mdx);
        }

        // Prepare a statement
        final PreparedOlapStatement stmt = connection.prepareOlapStatement(mdx);
        if (Thread.currentThread().isInterrupted()) {
          throw new RequestException(reportRequest);
        }

        reportRequest.setStatement(stmt);

        // Log a message to the query log
        reportDefinition.getRequestTimer().markParsed();

        // Construct a dataGrid
        if (reportDefinition.getExecutionMode() == ExecutionMode.PARSE_REPORT) {
          // PARSE_REPORT stops once the statement is prepared; the query is never executed and an
          // empty grid is returned.
          dataGrid = new EmptyDataGrid();
        } else {
          cells = stmt.executeQuery();
          dataGrid = new CellSetDataGrid(cells, queryContext.getJsonObject());
        }

        // Log a message to the query log
        reportDefinition.getRequestTimer().markExecuted();

      } catch (final Throwable e) {
        // Create a simpler exception from the nested exceptions and throw up
        final Throwable simpleException = ReportUtil.translateException(reportRequest, e);
        // Every Throwable, including Errors and the interruption thrown after prepare inside this
        // try, is translated and wrapped. It reaches the outer catch as a plain RuntimeException.
        throw new RuntimeException(simpleException);
      }
      if (Thread.currentThread().isInterrupted()) {
        throw new RequestException(reportRequest);
      }
      // Parse the result data and construct proper row and column headers
      result = processQueryResults(reportRequest, reportDefinition, dataGrid);

      if (Thread.currentThread().isInterrupted()) {
        throw new RequestException(reportRequest);
      }
    } catch (final RuntimeException e) {
      // Log a message to the query log
      reportDefinition.getRequestTimer().markCompleted();

      // A RequestException that reaches here directly is not sent to usage tracking or the query
      // log; it is still marked failed and rethrown.
      if (!(e instanceof RequestException)) {
        usageTracker.logReportException(reportRequest.getSession(), reportDefinition, e);
        ReportQueryLog.logException(reportRequest.isAdministrator(), e);
      }
      throw e;
    }
    // Only reached when processing succeeded, so result is not null here.
    result.setSettings(reportRequest);
    return result;
  }

  /**
   * Prepares the report axes.
   * 
   * @param request
   *          A <code>ReportRequest</code> object
   * @param definition
   *          A <code>ReportDefinition</code> object
   * @param queryContext
   *          A <code>ReportContext</code> object
   */
  private void setupQueryAxis(final ReportRequest request, final ReportDefinition definition,
      final ReportContext queryContext) {
    final AttributeSetBuilder axisBuilder = new AttributeSetBuilder(analysisAreaManager, definition, queryContext);

    // Construct column axis
    final QueryAxis primaryAxis = axisBuilder.buildAttributeSet(AxisType.COLUMN, definition.getCube(), definition
        .getColumnAttributeList());
    // The primary axis must be set before ReportFilterContext is built below, because the filter
    // context receives queryContext.
    queryContext.setPrimaryAxis(primaryAxis);

    // Construct row axis
    if (definition.hasRowAttributes()) {
      queryContext.setSecondaryAxis(axisBuilder.buildAttributeSet(AxisType.ROW, definition.getCube(), definition
          .getRowAttributeList()));
    }

    // Generate an internal state object for where to apply filters
    final ReportFilterContext queryState = new ReportFilterContext(queryContext, this, analysisAreaManager, request,
        definition);
    queryContext.setQueryState(queryState);

    // Construct slicer axis, if needed
    if (!queryState.getUnresolvedHierarchies().isEmpty()) {
      queryContext.setSlicerAxis(axisBuilder.buildSlicerSet(queryState.getUnresolvedHierarchies()));
    }

    // Member-listing runs skip materialization. This also stops setupQueryAxis from calling the
    // member queries again from inside them.
    if ((ExecutionMode.GET_MEMBERS_BY_REPORT != definition.getExecutionMode())
        && (ExecutionMode.GET_MEMBERS_BY_LEVEL != definition.getExecutionMode())) {
      final Map<String, AnalyzerHierarchy> needed = new HashMap<String, AnalyzerHierarchy>();
      final Map<String, AnalyzerHierarchy> explicit = new HashMap<String, AnalyzerHierarchy>();
      determineDimensionsToMaterialize(request, queryContext, needed, explicit);

      // With no explicitly handled hierarchy and the property unset, one members-by-report run
      // fills every needed hierarchy. Otherwise each hierarchy is listed by level. Either way only
      // hierarchies whose last member has no members are filled.
      if (explicit.isEmpty() && !cvAppContext.getBooleanProperty("report.mdx.getmembersbyreport.disabled", false)) {
        if (!needed.isEmpty()) {
          final ReportGrid members = getMembersByReport(request);
          for (final AnalyzerHierarchy hier : needed.values()) {
            if (hier.getLastMember().getMembers().size() == 0) {
              for (final Member member : members.getMembersNamed(hier.getName())) {
                hier.assignMember(member);
              }
            }
          }
        }
      } else {
        explicit.putAll(needed);
        for (final AnalyzerHierarchy hier : explicit.values()) {
          if (hier.getLastMember().getMembers().size() == 0) {
            // Current filters are respected only when the definition's filters are not
            // inheritable.
            final boolean respectCurrent = !request.getReportDefinition().isFilterInheritable();
            // -1 asks for all members with no top-count limit.
            final ReportGrid members = getMembersByLevel(request, hier.getLastMember().getKey(), respectCurrent, -1);
            for (final Member member : members.getColumnMembers()) {
              hier.assignMember(member);
            }
          }
        }
      }
    }

    // This hidden, disabled Measures hierarchy is added last, after any member filling, so it is
    // never counted by determineDimensionsToMaterialize.
    final Level levelLevel = analysisAreaManager.getHierarchyLevel(queryContext.getContent(), definition.getCube(),
        "[Measures].[MeasuresLevel]");
    final AnalyzerHierarchy hier = new AnalyzerHierarchy(primaryAxis, "[Measures]", "foobar");
    hier.setVisible(false);
    final LevelFilter levelFilter = new LevelFilter("[Measures].[MeasuresLevel]", hier, levelLevel);
    levelFilter.setHidden(true);
    levelFilter.setEnabled(false);
    hier.addMember(levelFilter, true);
    primaryAxis.addHierarchy(hier);

    // Log a message to the query log
    definition.getRequestTimer().markAxisSetup();
  }

  /**
   * Determines which dimensions need to be materialized (members listed instead of just using the include function),
   * which of those already have formulas and which don't.
   * 
   * @param request
   *          A <code>ReportRequest</code> object.
   * @param queryContext
   *          A <code>ReportContext</code> object.
   * @param dimsNeeded
   *          A <code>Map</code> to be filled in with all <code>OLAPHierarchy</code> objects that need to be materialized
   * 
   * @param dimsExplicitlyHandled
   *          a <code>Map</code> comprised of all <code>AnalyzerHierarchy</code> objects that have a formula and therefore do
   *          not require further processing.
   */
  private void determineDimensionsToMaterialize(final ReportRequest request, final ReportContext queryContext,
      final Map<String, AnalyzerHierarchy> dimsNeeded, final Map<String, AnalyzerHierarchy> dimsExplicitlyHandled) {

    // Keyed by name, so a row-axis hierarchy replaces a column-axis one with the same name.
    final Map<String, AnalyzerHierarchy> hierMap = new HashMap<String, AnalyzerHierarchy>();

    // Create a map of all hierarchies for later
    for (final AnalyzerHierarchy hier : queryContext.getPrimaryAxis().getHierarchies()) {
      hierMap.put(hier.getName(), hier);
    }
    if (queryContext.getSecondaryAxis() != null) {
      for (final AnalyzerHierarchy hier : queryContext.getSecondaryAxis().getHierarchies()) {
        hierMap.put(hier.getName(), hier);
      }
    }

    for (final AnalyzerHierarchy hier : hierMap.values()) {
      for (final LevelFilter levelFilter : hier.getExplicitMembers()) {
        // One enabled explicit member other than the default is enough to require listing the
        // members.
        if (levelFilter.isEnabled() && levelFilter != hier.getDefaultMember()) {
          dimsNeeded.put(hier.getName(), hier);
          break;
        }
      }

    }

    final AnalyzerHierarchy filterOlapHierarchy = queryContext.getQueryState().getFilterHierarchy();
    if (filterOlapHierarchy != null) {
      final LevelFilter levelFilter = queryContext.getQueryState().getFilterLevel();
      // The filter hierarchy is needed only when the measure filter's key is one of its members
      // and is not its default member.
      if (filterOlapHierarchy.getMember(levelFilter.getKey()) != null && levelFilter != filterOlapHierarchy.getDefaultMember()) {
        dimsNeeded.put(filterOlapHierarchy.getName(), filterOlapHierarchy);
      }
    }

    final ReportDefinition spec = queryContext.getSpec();
    final List<Measure> measures = spec.getMeasureList();
    SummaryFacet summaryFacet = null;
    for (final Measure measure : measures) {
      summaryFacet = measure.getSummaryFacet();
      // Percentage measures summarised across a label need the members of their break hierarchy
      // listed. Unlike the axis check above, enabled is not tested here.
      if ((measure.getMeasureTypeEnum() == MeasureTypeEnum.PCTOF || measure.getMeasureTypeEnum() == MeasureTypeEnum.PCTRSUM)
          && (summaryFacet != null) && (SummaryAcrossEnum.LABEL == summaryFacet.getSummaryAcrossEnum())) {
        final AnalyzerHierarchy hier = hierMap.get(MDXParseUtil.extractHierarchy(summaryFacet.getBreakAttributeFormula(),
            spec.isSelectionFlag()));
        for (final LevelFilter levelFilter : hier.getExplicitMembers()) {
          if (levelFilter != hier.getDefaultMember()) {
            dimsNeeded.put(hier.getName(), hier);
            break;
          }
        }
      }
    }

    // Hierarchies that have a default member and whose last member comes after it are handled
    // through their formula.
    for (final AnalyzerHierarchy hier : queryContext.getQueryState().getHierarchies().values()) {
      if (hier.getDefaultMember() != null && hier.isLastAfterDefault()) {
        dimsExplicitlyHandled.put(hier.getName(), hier);
      }
    }

    // Explicit handling wins, so a hierarchy is never in both maps.
    for (final String name : dimsExplicitlyHandled.keySet()) {
      dimsNeeded.remove(name);
    }
  }

  /**
   * Builds the MDX string.
   * 
   * @param request
   *          a <code>ReportRequest</code> object.
   * @param definition
   *          a <code>ReportDefinition</code> object.
   * @param queryContext
   *          a <code>ReportContext</code> object.
   * @return <code>String</code> of MDX representing the query to run.
   */
  private String generateMDX(final ReportRequest request, final ReportDefinition definition, final ReportContext queryContext) {
    final QueryAxis primaryAxis = queryContext.getPrimaryAxis();
    final ReportFilterContext queryState = queryContext.getQueryState();

    // Generate all of the MDX needed to construct the query
    final MDXGenerator mdxGenerator = new MDXGenerator(this, analysisAreaManager, request, definition, queryContext);

    // Generate the MDX needed for the measures on the query
    mdxGenerator.generateMeasuresMDX();

    // Generate the MDX needed for metric filters
    mdxGenerator.generateMetricFilterMDX();

    // If this report is to be sorted, generate the calculated member to be used for sorting
    if (queryContext.getSortMeasure() != null) {
      mdxGenerator.generateSortedMeasureMDX();
    }

    // If this report uses a Top/Bottom filter, generate the calculated measure to be used for top/bottom operations
    if ((queryState.getTopBottom() != null) && topBottomMeasuresEnabled) {

      final Level levelLevel = analysisAreaManager.getHierarchyLevel(queryContext.getContent(),
          definition.getCube(), "[Measures].[MeasuresLevel]");
      final String measureMDX = MDXParseUtil.makeTopBottomMeasure(queryContext, queryContext.getQueryState());

      // Add the new calculated member
      primaryAxis.addMember(new AnalyzerMember(measureMDX, levelLevel));
      definition.setSelectedName(queryState.getTopBottom().getFormula());
    }

    // Generate the detail MDX for the report detail rows
    mdxGenerator.generateDetailMDX();

    // Generate the total MDX for the totals/subtotals
    if ((definition.getExecutionMode() != ExecutionMode.GET_MEMBERS_BY_LEVEL)
        && (definition.getExecutionMode() != ExecutionMode.GET_MEMBERS_BY_REPORT)) {
      mdxGenerator.generateTotalMDX();
    }

    // Put all the pieces together into a finished MDX query
    final String mdx = mdxGenerator.generateQueryMDX(queryContext);

    definition.getRequestTimer().markMdxGenerated();

    return mdx;
  }

  /**
   * Process the query results and correlate the results with the <code>ReportDefinition</code> spec.
   * 
   * @param request
   *          a <code>ReportRequest</code> object.
   * @param reportSpec
   *          a <code>ReportDefinition</code> object.
   * @param dataGrid
   *          a <code>DataGrid</code> object with the returned data grid.
   * @return <code>ReportGrid</code> object containing all required information to generate and format the report.
   */
  private ReportGrid processQueryResults(final ReportRequest request, final ReportDefinition reportSpec,
      final DataGrid dataGrid) {
    final ReportGrid reportGrid = new ReportGrid(request.getContent(), reportSpec, dataGrid);
    final ReportAxisLayout columnAxisLayout = new ReportAxisLayout(ReportAxisLayout.AxisType.COLUMN, reportSpec,
        analysisAreaManager, request.getContent());
    final ReportAxisLayout rowAxisLayout = new ReportAxisLayout(ReportAxisLayout.AxisType.ROW, reportSpec,
        analysisAreaManager, request.getContent());

    // The crossing is deliberate in the code: row subtotals come from showColumnSubtotals and
    // column subtotals from showRowSubtotals.
    boolean needsRowSubTotals = reportSpec.isShowColumnGrandTotal();
    boolean needsColumnSubTotals = reportSpec.isShowRowGrandTotal();

    // An HTML format with a JSON report type never gets subtotals.
    if ((reportSpec.getFormatType() == ReportFormatType.HTML)
        && (reportSpec.getReportTypeEnum() == ReportTypeEnum.JSON)) {
      needsRowSubTotals = false; // always set subtotals to false in json report
      needsColumnSubTotals = false;
    }

    // Process the column axis and construct totals
    final List columns = dataGrid.getColumnPositions();
    // With no visible row attributes there is nothing to subtotal on the column side.
    if (reportSpec.getRowAttributeList().size() == 0) {
      // If there are no row attributes, don't compute subtotals
      needsColumnSubTotals = false;
    }
 
    final ResultTable columnSet = new ResultTable(columnAxisLayout, columns, reportSpec.getMeasures(), 
    		needsColumnSubTotals);

    final List<String> uniqueNames = columnSet.getUniqueNames();
    reportGrid.setRowIndex(columnAxisLayout);
    reportGrid.setRows(columnSet.buildRows());
    reportGrid.setColumnHeaders(columnSet.getRowAttributes());
    reportGrid.setColumnCount(columnSet.getRowCount());

    if (reportSpec.hasRowAttributes()) {
      // Process the row axis and construct totals
      final List rows = dataGrid.getRowPositions();
      final ResultTable rowSet = new ResultTable(rowAxisLayout, rows, reportSpec.getMeasures(), needsRowSubTotals);
      reportGrid.setColumnIndex(rowAxisLayout);
      reportGrid.setColumns(rowSet.buildRows());
      reportGrid.setRowHeaders(rowSet.getRowAttributes());
      reportGrid.setRowCount(rowSet.getRowCount());
    }

    // Create measures map
    final Map<String, Measure> measureMap = new HashMap<String, Measure>();
    final List<Measure> specMeasures = reportSpec.getMeasures();
    // Measures are matched to unique names by position. Measures beyond the name count are left
    // out; for example, 3 measures and 2 names map only the first two.
    for (int counter = 0; counter < specMeasures.size(); ++counter) {
      if (counter < uniqueNames.size()) {
        measureMap.put(uniqueNames.get(counter), specMeasures.get(counter));
      }
    }

    reportGrid.setMeasures(measureMap);

    // Log a message to the query log
    reportSpec.getRequestTimer().markCompleted();

    return reportGrid;
  }

  /**
   * Resolves the parameter values to report members.
   */
  private List<com.calrodor.analyzer.schema.report.Member> resolveParameter(final AnalysisContext reportContent,
      final ReportDefinition definition, final FilterDefinition filterDef, final String[] values) {
    final List<com.calrodor.analyzer.schema.report.Member> resolved = new ArrayList<com.calrodor.analyzer.schema.report.Member>();
    assert (filterDef.getOperator() != PredicateOperatorEnum.CONTAIN);
    assert (filterDef.getOperator() != PredicateOperatorEnum.NOT_CONTAIN);

    Level level = null;
    try {
      // An unresolvable level yields an empty list instead of an error.
      level = analysisAreaManager.getHierarchyLevel(reportContent, definition.getCube(), filterDef.getDefaultValue());
    } catch (final ConfigurationException e) {
      return resolved;
    }

    for (final String singleValue : values) {
      resolved.addAll(resolveParameterValue(reportContent, definition.getCube(), level, singleValue));
    }

    return resolved;
  }

  private List<com.calrodor.analyzer.schema.report.Member> resolveParameterValue(final AnalysisContext reportContent,
      final String catalog, final Level level, final String value) {
    final List<com.calrodor.analyzer.schema.report.Member> members = new ArrayList<com.calrodor.analyzer.schema.report.Member>();
    final String hierarchyName = level.getHierarchy().getUniqueName();
    // A value starting with the hierarchy name plus ".[" is used as a full member name. For
    // example, with hierarchy [Region] the value [Region].[East] is passed through.
    if (value.indexOf(hierarchyName + ".[") == 0) {
      // This is not a single value but a full member string
      final String caption = analysisAreaManager.getMemberCaption(reportContent, catalog, value);
      members.add(createParamMember(value, caption));
    } else {
      // At depth 0 or 1 the name is built directly. For example, [Region] and East give
      // [Region].[East].
      if (level.getDepth() <= 1) {
        // Top level member
        final StringBuilder name = new StringBuilder();
        name.append(hierarchyName);
        name.append(".");
        name.append("[").append(value).append("]");
        final String caption = analysisAreaManager.getMemberCaption(reportContent, catalog, name.toString());
        members.add(createParamMember(name.toString(), caption));
      } else {
        // The value is not necessarily the caption of the member - get member captions
        final List<Member> ms = analysisAreaManager.getLevelMembers(reportContent, catalog, level
            .getUniqueName(), value, false);
        for (final Member m : ms) {
          members.add(createParamMember(m.getUniqueName(), m.getCaption()));
        }
        // With no match, a placeholder path is built with one [#null] per level above the value.
        // For example, depth 3 and value X give [H].[#null].[#null].[X], captioned X.
        if (members.isEmpty()) {
          // Construct fake names
          final StringBuilder name = new StringBuilder();
          name.append(hierarchyName);
          for (int i = 0; i < level.getDepth() - 1; i++) {
            name.append(".[#null]");
          }
          name.append(".[").append(value).append("]");
          members.add(createParamMember(name.toString(), value));
        }
      }
    }
    return members;
  }

  private com.calrodor.analyzer.schema.report.Member createParamMember(final String formula, final String caption) {
    final com.calrodor.analyzer.schema.report.Member member = new com.calrodor.analyzer.schema.report.Member();
    member.setFormula(formula);
    member.setCaption(caption);
    return member;
  }

  /**
   * An unparseable string is logged and the default is returned. A null string makes
   * Double.valueOf throw NullPointerException, which is not caught here.
   */
  private Double convertStringToDouble(final String first, final Double dfltVal) {
    Double number = dfltVal;
    try {
      number = Double.valueOf(first);
    } catch (final NumberFormatException e) {
      log.error("An error occurred converting string " + first + " to a number", e);
    }
    return number;
  }

  /**
   * Sets a report parameter value.
   * 
   * @param reportContent
   *          a reportContent object
   * @param definition
   *          a report definition object.
   * @param filterDef
   *          the definition of the parameter.
   * @param values
   *          an array of the parameter values.
   */
  @Override
  public void setReportParameter(final AnalysisContext reportContent, final ReportDefinition definition,
      final FilterDefinition filterDef, final String[] values) {
    // The filter is found by the parameter's default value, the same key resolveParameter uses to
    // find the level.
    final Filter filter = definition.findFilter(filterDef.getDefaultValue());
    final boolean canSpecifyPresets = ReportDefinition.isTimeAttribute(analysisAreaManager.getAttributeHelp(
        reportContent, definition.getCube(), filter.getFormula()).getType());

    // Predicate by predicate, fill the predicates that match the report parameter with the parameter values:
    final List<Predicate> predicates = new ArrayList<Predicate>();
    // Maps an ordinal to the parameter name last seen on it. A later predicate with a blank name
    // but the same ordinal then matches that parameter.
    final Map<BigInteger, String> reportParameters = new HashMap<BigInteger, String>();
    for (final Predicate predicate : filter.getPredicates().getPredicate()) {

      final String parameterNameToCheck = getParameterNameToCheck(predicate, reportParameters);
      if (!filterDef.getFieldName().equals(parameterNameToCheck)) {
        // This predicate does not match the parameter passed in -- just add back to the list
        predicates.add(predicate);
      } else {
        switch (predicate.getOperatorEnum()) {
        case TIME_AGO:
        case TIME_AHEAD:
        case TIME_RANGE_NEXT:
        case TIME_RANGE_PREV:
          // These operators allow a single parameter for an integer value
          try {
            // Only values[0] is read. A non-integer is logged and the predicate is kept with its
            // old position.
            final BigInteger positionValue = BigInteger.valueOf(Long.valueOf(values[0]));
            predicate.getMember().get(0).setPos(positionValue);
          } catch (final NumberFormatException numberFormat) {
            log.error("An error occurred setting the report parameter " + filterDef.getFieldName()
                + " to value " + values[0] + ".  An integer value was expected.", numberFormat);
          }
          predicates.add(predicate);
          // Names collected so far stop applying after a relative time predicate.
          reportParameters.clear();
          break;
        case TIME_YAGO:
          // Keep the predicate around so we don't lose the ordinal values that are needed for the next time period
          // predicate.
          predicates.add(predicate);
          reportParameters.put(predicate.getOrdinal(), predicate.getParameterName());
          break;

        // A preset is kept unchanged; a non-preset EQUAL falls through to the member handling
        // below.
        case EQUAL:
          if (canSpecifyPresets && isPreset(predicate)) {
            // Presets should not be set as parameters
            predicates.add(predicate);
            reportParameters.put(predicate.getOrdinal(), predicate.getParameterName());
            break;
          } // purposely no break if not a preset
        case NOT_EQUAL:
        case BEFORE:
        case AFTER:
        case BETWEEN:
          // Drop the predicate if any value is the "all" token
          if (shouldDropPredicate(values)) {
            // Remove the filter completely by doing nothing rather than putting this filter back into the list
            break;
          }
          final List<com.calrodor.analyzer.schema.report.Member> predMembers = predicate.getMember();

          final List<com.calrodor.analyzer.schema.report.Member> queryMembers = resolveParameter(reportContent,
              definition, filterDef, values);

          // Ensure that the correct number of objects are in the list
          if (((predicate.getOperatorEnum() == PredicateOperatorEnum.BETWEEN) && (queryMembers.size() != 2))
              || (((predicate.getOperatorEnum() == PredicateOperatorEnum.BEFORE) ||
              (predicate.getOperatorEnum() == PredicateOperatorEnum.AFTER)) && (queryMembers.size() != 1))) {
            predicates.add(predicate);
            break;
          }

          predMembers.clear();
          predMembers.addAll(queryMembers);

          predicates.add(predicate);

          break;
        case CONTAIN:
        case NOT_CONTAIN:
          final List<String> containsList = predicate.getContainsExpression();
          containsList.clear();
          // The contains expressions are replaced with all supplied values, in order.
          containsList.addAll(Arrays.asList(values));
          predicates.add(predicate);
          break;

        case NUMERIC_BETWEEN:
          // Needs two operands
          predicate.setOp1(convertStringToDouble(values[0], predicate.getOp1()));
          predicate.setOp2(convertStringToDouble(values[1], predicate.getOp2()));
          predicates.add(predicate);
          break;

        case NUMERIC_LESS_THAN:
        case NUMERIC_LESS_THAN_EQUAL:
        case NUMERIC_GREATER_THAN_EQUAL:
        case NUMERIC_GREATER_THAN:
          predicate.setOp1(convertStringToDouble(values[0], predicate.getOp1()));
          predicates.add(predicate);
          break;

        default:
          // For any other operator, we have no rule set, so just put them back into rule set
          predicates.add(predicate);
          break;
        } // switch
      }
    }
    // The filter keeps its predicates in their original order, minus any that were dropped.
    filter.getPredicates().getPredicate().clear();
    filter.getPredicates().getPredicate().addAll(predicates);
  }

  private String getParameterNameToCheck(final Predicate predicate, final Map<BigInteger, String> reportParameters) {
    String parameterNameToCheck = predicate.getParameterName();
    if (CubeNameHelper.isBlank(parameterNameToCheck)) {
      final String paramName = reportParameters.get(predicate.getOrdinal());
      if (!CubeNameHelper.isBlank(paramName)) {
        parameterNameToCheck = paramName;
      }
    }
    return parameterNameToCheck;
  }

  /**
   * Any member with a blank formula makes the whole predicate a preset.
   */
  private boolean isPreset(final Predicate predicate) {
    boolean isPreset = false;
    for (final com.calrodor.analyzer.schema.report.Member member : predicate.getMember()) {
      final String queryName = member.getFormula();
      if (CubeNameHelper.isBlank(queryName)) {
        isPreset = true; // A blank query name indicates a preset on that dimension
        break;// No point in checking other members on the same predicate
      }
    }
    return isPreset;
  }

  private boolean shouldDropPredicate(final String[] values) {
    boolean shouldDrop = false;
    // With the property unset, no value ever drops a predicate.
    final String noFilterToken = cvAppContext.getProperty("filter.parameter.all.token", null);
    if (noFilterToken != null) {
      for (final String value : values) {
        if (value.equals(noFilterToken)) {
          shouldDrop = true;
          break;
        }
      }
    }
    return shouldDrop;
  }

  /**
   * Returns the report's MDX.
   * 
   * @param request
   *          a ReportRequest object.
   * @return Report's MDX.
   */
  @Override
  public String getReportMDX(final ReportRequest request) {
    // Follows the same preparation as runReport but never executes the report or touches the event
    // log. setupQueryAxis may still run member-listing queries.
    final ReportDefinition definition = request.getReportDefinition();
    // Perform basic sanity checks on the report specification
    analysisAreaManager.validateReport(request);

    // Update to the latest report specification version, if needed
    ReportUpgrader.upgrade(definition.getReport(), definition.getUiAttributes());

    final ReportContext queryContext = new ReportContext(request, definition);

    // Determine which axes and where to perform filtering
    setupQueryAxis(request, definition, queryContext);

    // Generate MDX needed to also generate the result data
    return generateMDX(request, definition, queryContext);
  }

  /**
   * Validates a calculated measure.
   * 
   * @param content
   *          a AnalysisContext object.
   * @param reportSpec
   *          a ReportDefinition object.
   * @param formula
   *          the measure's formula.
   * @return String containing the cause for the validation error or null if no errors occur.
   */
  @Override
  public String validateCalculatedMeasure(final AnalysisContext content, final ReportDefinition reportSpec, final String formula) {
    // Create a new ReportDefinition
    final ReportDefinition newReportSpec = new ReportDefinition();
    newReportSpec.setExecutionMode(ExecutionMode.VALIDATE_MEASURE);
    newReportSpec.setCatalog(reportSpec.getCatalog());
    newReportSpec.setCube(reportSpec.getCube());
    newReportSpec.setSelectionFlag(reportSpec.isSelectionFlag());
    // The definition holds just the one measure found by its id.
    newReportSpec.addMeasures(Collections.singletonList(reportSpec.getMeasureById(formula)));
    newReportSpec.getRequestTimer().setMode(ExecutionMode.VALIDATE_MEASURE);
    newReportSpec.setSelectedName(formula);
    final ReportRequest reportRequest = createReportRequest(content, newReportSpec);
    String message = null;
    try {
      // Perform basic sanity checks on the report specification
      analysisAreaManager.validateReport(reportRequest);

      final ReportContext queryContext = new ReportContext(reportRequest, newReportSpec);

      // Determine which axes and where to perform filtering
      setupQueryAxis(reportRequest, newReportSpec, queryContext);

      // Generate MDX needed to also generate the result data
      final String calcFormula = newReportSpec.getSelectedName();

      // The generator gets the caller's definition, while the axes and formula come from
      // newReportSpec.
      final MDXGenerator mdxGenerator = new MDXGenerator(this, analysisAreaManager, reportRequest, reportSpec, queryContext);
      mdxGenerator.generateMeasuresMDXForValidation(calcFormula);

      // Put all the pieces together into a finished MDX query
      final String mdx = mdxGenerator.generateValidationMDX();

      if (logger.isDebugEnabled()) {
        logger.debug(mdx);
      }

      // Only preparing the statement checks the MDX; nothing is executed. Any Throwable becomes
      // the returned message, and null means it prepared without error.
      reportRequest.getConnection().prepareOlapStatement(mdx);
    } catch (final Throwable e) {
      // Create a simpler exception from the nested exceptions and throw up
      final Throwable simpleException = ReportUtil.translateException(reportRequest, e);
      message = simpleException.getMessage();
    }
    return message;
  }

}
