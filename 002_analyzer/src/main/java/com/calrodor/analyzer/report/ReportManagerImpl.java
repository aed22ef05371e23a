package com.calrodor.analyzer.report;

import com.calrodor.analyzer.cells.CellSet;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.mdx.MdxBuilder;
import com.calrodor.analyzer.report.mdx.MdxQueryBuilder;
import com.calrodor.analyzer.report.mdx.PlaceholderMember;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Filter;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.Predicate;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;
import com.calrodor.analyzer.schema.report.Predicates;
import com.calrodor.analyzer.schema.report.ReportFormatType;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;
import com.calrodor.analyzer.schema.report.SummaryAcrossEnum;
import com.calrodor.analyzer.schema.report.SummaryFacet;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.ReportService;
import com.calrodor.analyzer.service.UsageTrackingService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.util.ReportHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mondrian.olap.Cube;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.rolap.RolapUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.pentaho.platform.api.engine.IPentahoSession;

public class ReportManagerImpl implements ReportService {
	static Log log = LogFactory.getLog(ReportManagerImpl.class);
	/**
	 * This logger uses Mondrian's RolapUtil category, so member-query cache statistics appear
	 * alongside Mondrian's own debug output.
	 */
	private static Logger rolapUtilLogger = Logger.getLogger(RolapUtil.class);
	
    private AppContext appContext;
    UsageTrackingService usageTracker;
    AnalysisAreaManager analysisAreaManager;
    
    public static boolean measuresLevelEnabled = false;

    public ReportManagerImpl(AnalysisAreaManager analysisAreaManager) {
    	this.analysisAreaManager = analysisAreaManager;
	}
    
	/**
	 * Only this public entry point validates the report and starts the query log; nested runs
	 * through the protected overload, such as member queries, skip both.
	 */
	public ReportResult runReport(ReportRequest request) {
		analysisAreaManager.validateReport(request);
		QueryLog.startQueryLog(appContext.getSession());
		return runReport(request, request.getContext());
	}

	/*
	 * Runs the given report definition as part of the request and returns its result.
	 * A report definition other than the request's own is added to the request as a child.
	 */
    protected ReportResult runReport(ReportRequest request, ReportDefinition reportDefinition) {
		// Interruption is checked before the query, after execution and after result processing,
		// so a cancelled thread stops at the next stage boundary.
		if (Thread.currentThread().isInterrupted())
			throw new ReportCancelledException(request);
		// Identity comparison: only a definition other than the request's own context, such as a
		// member spec built by getMembers, is registered as a child.
		if (request.getContext() != reportDefinition)
			request.addChild(reportDefinition);

		// The report is upgraded before caching begins and before any query is built, so the rest
		// of the run sees the upgraded form.
		ReportUpgrader.upgrade(reportDefinition.getReport());
		// Cache bookkeeping runs begin, then reset after axis setup, then end after MDX
		// generation, then finish after result processing; finish is reached only when processing
		// completes.
		reportDefinition.getCacheHelper().begin();

		IPentahoSession session = appContext.getSession();
		CellSet results = null;
		ReportResult rr;

		try {
			results = getCVResultSet(request, reportDefinition);
			
			if (Thread.currentThread().isInterrupted())
				throw new ReportCancelledException(request);

			rr = processQueryResults(request, reportDefinition, results);
			
			if (Thread.currentThread().isInterrupted())
				throw new ReportCancelledException(request);
		} catch (RuntimeException e) {
			// Cancellation is rethrown without being logged to the usage tracker or the query log;
			// every other runtime failure is logged and then rethrown.
			if (! (e instanceof ReportCancelledException)) {
				usageTracker.logReportException(session, reportDefinition, e.getMessage());
				QueryLog.logException(session, e);
			}
			throw e;
		}
		rr.setRequest(request);
		return rr;
	}

    public void setCVAppContext(AppContext cvAppContext) {
		this.appContext = cvAppContext;
	}
    
    /*
     * Used to determine dimensions that need to be materialized in order to 
     * support a given report definition. Materialization involves requesting the members
     * for the hierarchy to be materialized and then binding the members.
     */
    private Map<String, OlapHierarchy> determineDimensionsToMaterialize(ReportRequest request, ReportContext ctx) {
		Map<String, OlapHierarchy> dimensionsToMaterialize = new HashMap<String, OlapHierarchy>();
		
		// add hierarchies in report non default levels
    	Map<String, OlapHierarchy> hierarchyNodes = new HashMap<String, OlapHierarchy>();
    	// Hierarchies are keyed by name, so a row-axis hierarchy replaces a column-axis one of the
    	// same name.
    	for (OlapHierarchy n: ctx.getColumnAxis().getDimensions())
    		hierarchyNodes.put(n.getName(), n);
    	if (ctx.getRowAxis() != null) {
	    	for (OlapHierarchy n: ctx.getRowAxis().getDimensions())
	    		hierarchyNodes.put(n.getName(), n);
    	}
    	for (OlapHierarchy n : hierarchyNodes.values()) {
    		for (LevelInfo2 li: n.getSelectedLevels()) {
    			// One selectable, non-default selected level is enough to materialize the whole
    			// hierarchy; the break stops after the first match.
    			if (li.isSelectable() && li != n.getDefaultLevel()) {
    				dimensionsToMaterialize.put(n.getName(), n);
    				break;
    			}
    		}
    	}
    	
    	// add hierarchy if in top/bottom
    	OlapHierarchy measureFilterRoot = ctx.getQueryMetadata().getMeasureFilterRoot();
    	if (measureFilterRoot != null) {
    		LevelInfo2 measureFilterLevel = ctx.getQueryMetadata().getMeasureFilterLevel();
			OlapHierarchy oldOlapHierarchy = measureFilterRoot.getLevel(measureFilterLevel.getName());
			if (oldOlapHierarchy != null  && measureFilterLevel != measureFilterRoot.getDefaultLevel()) {
				dimensionsToMaterialize.put(measureFilterRoot.getName(), measureFilterRoot);
			}    	
    	}

		// if calculation uses pctlabel and measure is in a break dimension.
		ReportDefinition reportSpec = ctx.getReportSpec();
		List<Measure> measures = reportSpec.getMeasures2();
		Attribute attribute = null;
		for (Measure measure: measures) {
			SummaryFacet summaryFacet = measure.getSummaryFacet();
			if ((measure.getMeasureTypeEnum() == MeasureTypeEnum.PCTOF || measure.getMeasureTypeEnum() == MeasureTypeEnum.PCTRSUM)
				&& summaryFacet != null && SummaryAcrossEnum.LABEL.equals(summaryFacet.getSummaryAcrossEnum())) {
				String breakAttribute = summaryFacet.getBreakAttributeFormula();
	    		attribute = reportSpec.findColumnAttribute(breakAttribute);
	    		if (attribute == null)
	    			attribute = reportSpec.findRowAttribute(breakAttribute);	    		
	    		// A break attribute found on neither axis skips that measure instead of failing.
	    		if (attribute == null)
	    			continue;		
	    		String dimName = MdxBuilder.getFirstSegment(attribute.getFormula());
	    		OlapHierarchy n = hierarchyNodes.get(dimName);
	    		// Unlike the axis check above, any non-default selected level counts here,
	    		// selectable or not.
	    		for (LevelInfo2 li: n.getSelectedLevels()) {
	    			if (li != n.getDefaultLevel()) {
	    				dimensionsToMaterialize.put(n.getName(), n);
	    				break;
	    			}
	    		}
			}
		}

		// if measure filter in all and non-leaf
		for (OlapHierarchy info: ctx.getQueryMetadata().getMembersByName().values()) {
			// Filter hierarchies whose last level is deeper than their default level are
			// materialized.
			if (info.getDefaultLevel() != null && info.hasDeeperLastLevel())
				dimensionsToMaterialize.put(info.getName(), info);			
		}
		
		return dimensionsToMaterialize;
	}

    private void materializeMembers(ReportRequest request, OlapHierarchy hierary) {
    	// Fetches descendants with the report context applied; -1 means no top-count limit is
    	// added.
    	ReportResult members = this.getMembers(request, hierary.getLastLevel().getName(), true, true, -1);
    	for (Member mbr: members.getMembers()) {
    		hierary.bindMember(mbr);
    	}
    }
    
	protected CellSet parseAndExecuteMDX(ReportRequest request, ReportDefinition reportDefinition) {

		Cube cube = analysisAreaManager.getCube(request.getConnection(), reportDefinition.getCube());
				
		ReportContext reportContext = new ReportContext(request.getContent(), request.getConnection(), reportDefinition);

		setupQueryAxis(request, reportDefinition, reportContext, cube);
		
        // MDX generation depends on the axes and query metadata that setupQueryAxis has just
        // placed on the context.
        String mdxQuery = generateMDX(request, reportDefinition, cube, reportContext);
    	if (log.isInfoEnabled())
    		log.info(mdxQuery);

		return analysisAreaManager.executeQuery(request, reportDefinition, reportContext, mdxQuery);
	}

	protected String validateCalculatedMeasure(AnalysisContext content, ReportDefinition reportDefinition) {
		String result = null;
		ReportRequest request = createReportRequest(content, reportDefinition);
		try {
			// Ensure the report is valid
			analysisAreaManager.validateReport(request);
	        Cube cube = analysisAreaManager.getCube(request.getConnection(), reportDefinition.getCube());
			ReportContext reportContext = new ReportContext(content, request.getConnection(), reportDefinition);
			setupQueryAxis(request, reportDefinition, reportContext, cube);
			String mdxQuery = generateValidationMDX(request, reportDefinition, cube, reportContext);
			result = analysisAreaManager.validateQuery(request, reportDefinition, mdxQuery);
		} catch (Throwable e) {			
			// Any failure, including assertion errors, is returned as its message text instead of
			// being thrown.
			result = e.getMessage();
		}
		return result;
	}
	
	public String validateCalculatedMeasure(AnalysisContext request, ReportDefinition report, String calculatedMeasure) {
		// The validation spec carries only the cube, the measures and the measure under test, with
		// no axis attributes or filters.
		ReportDefinition reportSpec = new ReportDefinition();
		reportSpec.setExecutionMode(ReportOperation.VALIDATE_MEASURE);
		reportSpec.setCube(report.getCube());
		reportSpec.addMeasures(report.getMeasures2());
		reportSpec.setShowEmptyCells(true);
		reportSpec.getCacheHelper().setExecutionMode(ReportOperation.VALIDATE_MEASURE);
		reportSpec.setCurrentSource(calculatedMeasure);
		
		return validateCalculatedMeasure(request, reportSpec);
	}

	/*
	 * Returns result of parsing and evaluating a generated MDX query
	 */
	private CellSet getCVResultSet(ReportRequest request, ReportDefinition reportDefinition) {
		CellSet cellSet = null;
		cellSet = parseAndExecuteMDX(request, reportDefinition);
		return cellSet;
	}
	
	/**
	 * This method is responsible for setting up the axes on the ReportContext. Just like MDX is composed
	 * of axes, ReportContext is too.
	 * 
	 */
	protected void setupQueryAxis(ReportRequest request, ReportDefinition reportDefinition, ReportContext reportContext, Cube cube) {
	
		/*
		 * This sets up the column dimensions
		 */
		ReportAxisBuilder reportAxisManager = new ReportAxisBuilder(analysisAreaManager, reportDefinition, reportContext);
        ReportDimensions columnDimensions = reportAxisManager.buildAxis(AxisType2.COLUMN, reportDefinition.getCube(), reportDefinition.getColumnAttributes());
        reportContext.setColumnAxis(columnDimensions);
		
		
		ReportDimensions rowDimensions = null;
		/*
		 * This sets up the row dimensions if applicable
		 */
        if (reportDefinition.hasRowAttributes()) {
            rowDimensions = reportAxisManager.buildAxis(AxisType2.ROW, reportDefinition.getCube(), reportDefinition.getRowAttributes()); 
            reportContext.setRowAxis(rowDimensions);
        }
        
        /*
         * This sets up the filter context
         */
        ReportFilterContext filterContext = new ReportFilterContext(reportContext, this, analysisAreaManager, cube, request, reportDefinition);
        // The filter context is built after the column and row axes, since it is given the context
        // that now holds them.
        reportContext.setQueryMetadata(filterContext);
        
		/*
		 * This sets up the slicer from the default members
		 */
        if (!filterContext.getDefaultMembers().isEmpty()) {    
             reportContext.setSlicerAxis(reportAxisManager.buildSlicer(filterContext.getDefaultMembers())); 
        }
        
        /*
         * Materialization is the act of getting the members for a hierarchy, then binding them. 
         * This is skipped when we are getting members.
         */
        if (ReportOperation.GET_MEMBERS != reportDefinition.getExecutionMode()) {
	    	Map<String, OlapHierarchy> dimensions = determineDimensionsToMaterialize(request, reportContext);
	    	for (OlapHierarchy n : dimensions.values()) {
	    		// A hierarchy whose last level already holds members is skipped, so members bound
	    		// earlier are not fetched and bound again.
	    		if (n.getLastLevel().getMembers().size() != 0) 
	    			continue;
	    		materializeMembers(request, n);
	    	}
        }

    	// The hidden measures hierarchy is added only after materialization, so
    	// determineDimensionsToMaterialize never sees it; it is displayed but not selectable.
    	Level measureLevel = analysisAreaManager.getHierarchyLevel(cube, "[Measures].[MeasuresLevel]");
    	OlapHierarchy measureHierarchy = new OlapHierarchy(columnDimensions, "[Measures]", "foobar");
    	measureHierarchy.setVisible(false);
    	LevelInfo2 measureLevelInfo = new LevelInfo2("[Measures].[MeasuresLevel]", measureHierarchy, measureLevel);
    	measureLevelInfo.setDisplayed(true);
    	measureLevelInfo.setSelectable(false);
    	measureHierarchy.addLevel(measureLevelInfo, true);
    	columnDimensions.addHierarchy(measureHierarchy);
                
    	// The reset follows any nested member queries run during materialization above.
    	reportDefinition.getCacheHelper().reset();
	}

	protected String generateValidationMDX(ReportRequest request, ReportDefinition reportDefinition, Cube cube, ReportContext reportContext) {
		String currentSource = reportDefinition.getCurrentSource();
		// Only checked when assertions are enabled; otherwise a null source reaches the query
		// builder.
		assert(currentSource != null);
		MdxQueryBuilder mdxQueryBuilder = new MdxQueryBuilder(this, analysisAreaManager, request, reportDefinition, reportContext);
		mdxQueryBuilder.addSelectedMeasure(cube, currentSource);
		return mdxQueryBuilder.buildSimpleQuery();
	}

    protected String generateMDX(ReportRequest request, ReportDefinition reportDefinition, Cube cube, ReportContext reportContext) {
    	ReportDimensions columnDimensions = reportContext.getColumnAxis();  
        ReportFilterContext filterContext = reportContext.getQueryMetadata();
        	
		MdxQueryBuilder mdxQueryBuilder = new MdxQueryBuilder(this, analysisAreaManager, request, reportDefinition, reportContext);

		/*
		 * The next steps are built to generate the following sort of MDX 
		 * 
         * 	select non empty {[Measures].[Sales Count]} on columns, 
		 * 	  non empty {[Measures].[Store Sales],[Measures].[Store Sales (Net)]} on rows 
         * from [Sales] where ([Product].[All Products])
		 */
		
        //step 1.  Add the measures
		mdxQueryBuilder.addMeasureMembers(cube);
        
        //step 2.  Add filters 
		mdxQueryBuilder.addFilters();
		
		
		//Add measure level
		if (filterContext.getTopBottom() != null && ReportManagerImpl.measuresLevelEnabled) {
			Level measureLevel = analysisAreaManager.getHierarchyLevel(cube, "[Measures].[MeasuresLevel]");
			columnDimensions.addMember(new PlaceholderMember(MdxBuilder.buildTopBottomMember(reportContext, filterContext), measureLevel));
		}
        
        //step 3.  Add axes.  This step sets up stuff on the axes which pivot the attributes 
		// the results will be rolled up at the most granular level over the row and column dimensions
		mdxQueryBuilder.addAxisSets();
				
		// Member-list queries get no totals or grand-total measure.
		if (reportDefinition.getExecutionMode() != ReportOperation.GET_MEMBERS) {
			mdxQueryBuilder.addTotals();
			mdxQueryBuilder.addGrandTotalMeasure();
		}

		// Cache bookkeeping ends before the query string is built.
		reportDefinition.getCacheHelper().end();
		
		// build query and go
		String mdxQuery = mdxQueryBuilder.buildMdxQuery(reportContext);
		return mdxQuery;
	}

    
    /**
	 * Builds the report result from the executed cell set, relating the axis positions
	 * to the report's attributes and visible measures.
	 */
	protected ReportResult processQueryResults(ReportRequest request, ReportDefinition reportDefinition, CellSet results) {
						
		ReportResult cellSet = new ReportResult(request.getContent(), reportDefinition, results);
		
        Cube cube = analysisAreaManager.getCube(request.getConnection(), reportDefinition.getCube());
        AxisLayout axisLayout = new AxisLayout(AxisType.COLUMN, reportDefinition, analysisAreaManager, cube);
		AxisLayout rowAxisLayout = new AxisLayout(AxisType.ROW,reportDefinition, analysisAreaManager,cube);
				
		// Despite their names, these hold the show flags. The row value goes to the column builder
		// and the column value to the row builder.
		boolean suppressColumnGrandTotal = reportDefinition.isShowColumnGrandTotal();
		boolean suppressRowGrandTotal = reportDefinition.isShowRowGrandTotal();

		// HTML charts do not use grand totals
		if (reportDefinition.getFormatType() == ReportFormatType.HTML && reportDefinition.getReportTypeEnum() == ReportTypeEnum.CHART) {
			suppressColumnGrandTotal = false;
			suppressRowGrandTotal = false;
		}
		
		List cvt = results.getColumnPositions();
		// if no measure... there is no need to generate grand total
		if (reportDefinition.getAllAggregations().size() == 0)
			suppressRowGrandTotal = false;
		CellSetBuilder cvr = new CellSetBuilder(axisLayout, cvt, reportDefinition.getVisibleMeasures(), suppressRowGrandTotal);
		List<String> measureNames = cvr.getMemberNames();

		cellSet.setColumnAxis(axisLayout);
		cellSet.setCells(cvr.buildCells());
		cellSet.setRowMembers(cvr.getLevels());
		cellSet.setDataRowCount(cvr.getRemainingCount());
		
		//If there is a row aspect to the report, then these will be listed in the rows of the output
		//table.
        if (reportDefinition.hasRowAttributes()) {
            List rt = results.getRowPositions();
            CellSetBuilder rvr = new CellSetBuilder(rowAxisLayout, rt, reportDefinition.getVisibleMeasures(), suppressColumnGrandTotal);
            cellSet.setRowAxis(rowAxisLayout);
            cellSet.setUiAttributes(rvr.buildCells());
            cellSet.setColumnMembers(rvr.getLevels());
            cellSet.setRowCount(rvr.getRemainingCount());
        }
         		
		Map<String, Measure> measures = new HashMap<String, Measure>();
		List<Measure> measureFacets = reportDefinition.getVisibleMeasures();
		// Names and visible measures are paired by position and stop at the shorter list; any
		// extra entries on either side are dropped.
		for (int i = 0; i < measureFacets.size() && i < measureNames.size(); i++) {
			measures.put(measureNames.get(i), measureFacets.get(i));
		}
		cellSet.setMeasures(measures);

		reportDefinition.getCacheHelper().finish();

		return cellSet;
	}
    
    /**
     * 
     * Runs a query for the members of the given level, used to populate lists of dimension
     * members for display to a user. Filters of the current report are applied as needed.
     * 
     * @param uniqueName - a uniqueName identifying the level that we're pulling data from.
     * @return a new ReportResult with the header populated
     */
    public ReportResult getMembers(ReportRequest request, String uniqueName, boolean descendants, boolean applyContext, int topCount) {    	
    	ReportDefinition reportSpec = request.getContext();
		// A member spec must not itself request members; this is only enforced when assertions are
		// enabled.
		assert(reportSpec.getExecutionMode() != ReportOperation.GET_MEMBERS);
    			
    	String dimension = MdxBuilder.getFirstSegment(uniqueName);    	
    	
    	// create a new member spec
    	ReportDefinition memberSpec = new ReportDefinition();   	
    	memberSpec.setExecutionMode(ReportOperation.GET_MEMBERS);
    	// The member spec takes the outer request's id, so its cache statistics are logged under
    	// that request.
    	memberSpec.getCacheHelper().setRequestId(request.getID());
    	memberSpec.getCacheHelper().setExecutionMode(ReportOperation.GET_MEMBERS); 

    	memberSpec.setCube(reportSpec.getCube());
    	memberSpec.createColumnAttribute(uniqueName);
    	memberSpec.setShowEmptyCells(true);
    	memberSpec.setShowColumnGrandTotal(false);
    	memberSpec.setShowRowGrandTotal(false);
    	
		// figuring depth of the current element
    	Cube cube = analysisAreaManager.getCube(request.getConnection(), reportSpec.getCube());
		int thisDepth = analysisAreaManager.getHierarchyLevel(cube, uniqueName).getDepth();

		// add the report filters of this dimension above this level, or at it for descendants
    	for (Filter filter : reportSpec.getFilters(dimension)) {
			Level level = analysisAreaManager.getHierarchyLevel(cube, filter.getFormula());
    		// Keeps filters on shallower levels, plus filters on this very level when descendants
    		// are requested. With thisDepth 2, a depth-1 filter is kept, a depth-2 filter only
    		// with descendants, and a depth-3 filter never.
    		if (level.getDepth() >= thisDepth &&
    				(!descendants || level.getDepth() != thisDepth))
    			continue;
			Filter fa = new Filter();
			fa.setFormula(filter.getFormula());
			fa.setPredicates(filter.getPredicates());
			// Copies keep the formula and predicates but drop conditions and top/bottom, so the
			// member list is not ranked or conditioned by the report.
			fa.setConditions(null);
			fa.setTopBottom(null);
			memberSpec.getFilters().add(fa);			
    	}

		// get global settings
		boolean apply = appContext.getBooleanProperty("filter.dialog.apply.report.context", false);
		
    	// The global property can force the report context even when the caller passes false.
    	if (applyContext || apply) {
        	// add all report filter that are not in this dimension
        	for (Filter filter : reportSpec.getFilters()) {
				if (MdxBuilder.getFirstSegment(filter.getFormula()).equals(dimension))
					continue;
				Filter fa = new Filter();
				fa.setFormula(filter.getFormula());
				fa.setPredicates(filter.getPredicates());
				fa.setConditions(null);
				fa.setTopBottom(null);
				memberSpec.getFilters().add(fa);			
        	}

        	// add all measures in the report
        	for (Measure measure: reportSpec.getVisibleMeasures())
        		if (measure.getMeasureTypeEnum() == MeasureTypeEnum.VALUE)
        			memberSpec.addMeasure(measure);
    	}
    	
		// enable use top count
		boolean useTopCount = appContext.getBooleanProperty("filter.dialog.useTopCount", true);
    	// A top count is added only when a limit was given, no filters or measures were added, and
    	// the level is the first one or the property allows it (default true).
    	if (topCount != -1 && memberSpec.getFilters().isEmpty() && memberSpec.getVisibleMeasures().isEmpty() &&
    		(thisDepth == 1 || useTopCount)) {
    		Predicate predicate = new Predicate();
    		predicate.setCount(topCount);
    		predicate.setOperatorEnum(PredicateOperatorEnum.TOP_COUNT);
    		Filter filter = new Filter();
    		filter.setFormula(uniqueName);
    		Predicates predicates = new Predicates();
    		predicates.getPredicate().add(predicate);
    		filter.setPredicates(predicates);
    		memberSpec.addFilter(filter);
    	}
    	
    	// Runs through the protected overload, so it skips report validation and query-log start
    	// and is recorded as a child of the request.
    	ReportResult result = runReport(request, memberSpec);
    	String info = memberSpec.getCacheHelper().toString();
    	log.debug(info);
    	if (rolapUtilLogger.isDebugEnabled()) {
    		rolapUtilLogger.debug(info);
    	}
    	return result;
    }

    public ReportRequest createReportRequest(AnalysisContext content, ReportDefinition reportSpec) {
    	IPentahoSession session = appContext.getSession();
		ReportRequest request = new ReportRequest(session, content, reportSpec);
		analysisAreaManager.getHelpGenerator(content);
		reportSpec.getCacheHelper().setRequestId(request.getID());
		return request;
    }
    
	public void setUsageTracker(UsageTrackingService usageTracker) {
		this.usageTracker = usageTracker;
	}

    /*
     * Returns a list of members based off the parameter definition 
     * and report specification
     */
    private List<com.calrodor.analyzer.schema.report.Member> resolveParameter(ReportDefinition reportSpec, ParameterDescriptor parameter, String[] values) {
		List<com.calrodor.analyzer.schema.report.Member> members = new ArrayList<com.calrodor.analyzer.schema.report.Member>();
		// Contain operators are handled as raw strings in setReportParameter and never resolved to
		// members.
		assert(parameter.getOperator() != PredicateOperatorEnum.CONTAIN);
		assert(parameter.getOperator() != PredicateOperatorEnum.NOT_CONTAIN);

		AnalysisContext content = analysisAreaManager.createOlapConnection(reportSpec.getCatalog());
		Cube cube = analysisAreaManager.getCube(content.getConnection(), reportSpec.getCube());
		Level hierarchyLevel = analysisAreaManager.getHierarchyLevel(cube, parameter.getLevel());

		// An empty value array yields an empty member list.
		for (String s : values) {
			members.addAll(resolveParameterValue(content, hierarchyLevel, s));
		}

		return members;
	}
	
	/*
	 * Returns a list of members for the level that correspond to the given values
	 */
	private List<com.calrodor.analyzer.schema.report.Member> resolveParameterValue(AnalysisContext content, Level level, String value) {
		List<com.calrodor.analyzer.schema.report.Member> members = new ArrayList<com.calrodor.analyzer.schema.report.Member>();
		String uniqueName = level.getDimension().getName();
		// The variable holds the dimension name. A value prefixed with it, such as "[Time].[2004]"
		// for dimension Time, is taken as a full member formula.
		if (value.indexOf("[" + uniqueName + "].") == 0) {
			// full member
			members.add(createParamMember(value));
		} else if (level.getDepth() <= 1) {
			// first level: build the member directly under the dimension
			StringBuffer formula = new StringBuffer();
			formula.append(level.getDimension().getUniqueName());
			formula.append(".");
			formula.append("[").append(value).append("]");
			members.add(createParamMember(formula.toString()));
		} else {
			// match the members of the level by name
			List<Member> ms = analysisAreaManager.getLevelMembers(content, level);
			// Every member with a matching name is added, so equal names under different parents
			// yield several members.
			for (Member m : ms) {
				if (m.getName().equals(value))
					members.add(createParamMember(m.getUniqueName()));
			}
			// With no match, one [PARAM] segment stands in for each ancestor level; depth 3 and
			// value "Q1" give "[Time].[PARAM].[PARAM].[Q1]".
			if (members.isEmpty()) {
				StringBuffer formula = new StringBuffer();
				formula.append(level.getDimension().getUniqueName());
				for (int i = 0; i <  level.getDepth() - 1; i++) {
					formula.append(".[PARAM]");
				}
				formula.append(".[").append(value).append("]");				
				members.add(createParamMember(formula.toString()));
			}
		}
		return members;
	}
	
	private com.calrodor.analyzer.schema.report.Member createParamMember(String formula) {
		com.calrodor.analyzer.schema.report.Member p = new com.calrodor.analyzer.schema.report.Member();
		p.setFormula(formula);
		// The caption is the last bracketed segment of the formula.
		p.setCaption(MdxBuilder.getLastBracketed(formula));
		return p;
	}

	public void setReportParameter(ReportDefinition reportSpec, ParameterDescriptor parameter, String[] values) {
		Filter filter = reportSpec.findFilter(parameter.getLevel());
		
		boolean hasRelative = false;
		List<Predicate> newPredicates = new ArrayList<Predicate>();
		
		// Predicates are collected into a new list and then copied back, so the filter keeps its
		// own list object.
		for (Predicate p : filter.getPredicates().getPredicate() ) {
			if (parameter.getName().equals(p.getParameterName())) {
				// replace parameter marker
				switch (p.getOperatorEnum()) {
				case EQUAL:
				case NOT_EQUAL:
					List<com.calrodor.analyzer.schema.report.Member> m = p.getMember();
					// An existing first member without a formula marks the predicate as relative,
					// like the time operators below.
					if (m.size() > 0 && m.get(0).getFormula() == null)
						hasRelative = true;
					m.clear();
					m.addAll(resolveParameter(reportSpec, parameter, values));					
					newPredicates.add(p);
					break;
				case TIME_AGO:
				case TIME_AHEAD:
				case TIME_RANGE_NEXT:
				case TIME_RANGE_PREV:
				case TIME_YAGO:
					hasRelative = true;
					// A time-relative predicate becomes EQUAL over the resolved members.
					p.setOperatorEnum(PredicateOperatorEnum.EQUAL);
					m = p.getMember();									
					m.clear();
					m.addAll(resolveParameter(reportSpec, parameter, values));						
					newPredicates.add(p);
					break;
				case CONTAIN:
				case NOT_CONTAIN:
					List<String> s = p.getContainsExpression();
					s.clear();
					// Contain values are stored verbatim, without member resolution.
					s.addAll(Arrays.asList(values));		
					newPredicates.add(p);
					break;
				default:
					newPredicates.add(p);
					break;
				}
			} else {
				// Once a relative parameter predicate has been seen, later time-relative
				// predicates are dropped. Those before it in the list were already kept, so
				// predicate order matters.
				if (!hasRelative || !ReportHelper.isTimeRelative(p))
					newPredicates.add(p);
			}
		}
		
		filter.getPredicates().getPredicate().clear();
		filter.getPredicates().getPredicate().addAll(newPredicates);
	}

}
