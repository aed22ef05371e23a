/*
 * Wraps Mondrian schema lookups, MDX parsing and execution, and report validation for the analysis
 * area. Cubes, hierarchies and levels are resolved by walking the schema objects of a connection,
 * while field visibility comes from help objects fetched through the injected OlapMetaDataManager.
 * executeQuery and validateQuery send every failure through processMondrianExceptions, which turns
 * known Mondrian causes into report exceptions. validateReport checks the report type, the cube,
 * the row and column attributes and the visible measures in that order, then runs the trend
 * checks, and it stops with an exception at the first problem. The metadata manager and
 * localization service must be injected before most methods are called, since lookups and error
 * messages use them.
 */
package com.calrodor.analyzer.service.impl;

import com.calrodor.analyzer.cells.CellSet;
import com.calrodor.analyzer.cells.impl.AbstractCellSet;
import com.calrodor.analyzer.cells.impl.EmptyCellSet;
import com.calrodor.analyzer.cells.impl.ResultCellSet;
import com.calrodor.analyzer.report.ReportCancelledException;
import com.calrodor.analyzer.report.ReportContext;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportException;
import com.calrodor.analyzer.report.ReportValidationException;
import com.calrodor.analyzer.report.ReportOperation;
import com.calrodor.analyzer.report.ReportRequest;
import com.calrodor.analyzer.report.QueryException;
import com.calrodor.analyzer.report.RequestException;
import com.calrodor.analyzer.report.mdx.MdxBuilder;
import com.calrodor.analyzer.report.mdx.MdxConstants;
import com.calrodor.analyzer.report.mdx.MeasureHelper;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.ConfigurationException;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.ValidationException;
import com.calrodor.analyzer.util.CubeUtil;
import com.calrodor.analyzer.util.ReportHelper;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.CubeHelp;
import com.calrodor.analyzer.schema.MeasureHelp;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Filter;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.SortOrderEnum;
import com.calrodor.analyzer.schema.report.SummaryAcrossEnum;
import com.calrodor.analyzer.schema.report.TrendFacet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mondrian.olap.Connection;
import mondrian.olap.Cube;
import mondrian.olap.Dimension;
import mondrian.olap.FunDef;
import mondrian.olap.Hierarchy;
import mondrian.olap.Id;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.Query;
import mondrian.olap.QueryTimeoutException;
import mondrian.olap.ResourceLimitExceededException;
import mondrian.olap.Result;
import mondrian.olap.SchemaReader;
import mondrian.olap.Util;
import mondrian.olap.fun.CustomizedFunctionTable;
import mondrian.olap.fun.MondrianEvaluationException;
import mondrian.olap.fun.ParenthesesFunDef;
import mondrian.rolap.RolapUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * Various utilities for the Analysis Area.
 */
public class AnalysisAreaManager {

   private static Log log =  LogFactory.getLog(AnalysisAreaManager.class);

   /**
    * Logger registered under RolapUtil's category, so the MDX text and query plans written by
    * executeQuery and validateQuery appear only when debug is enabled for that category.
    */
   private static Logger rolapUtilLogger = Logger.getLogger(RolapUtil.class);
 
   private AppContext appContext;
   /**
    * Built by getValidationFunctionTable on first use and reused after that.
    */
   private CustomizedFunctionTable functionTable = null;
   private OlapMetaDataManager olapMetadataManager;
   private LocalizationService localizationService;
   

   public void setLocalizationService(LocalizationService localizationService) {
      this.localizationService = localizationService;
   }

   public LocalizationService getLocalizationService() {
      return localizationService;
   }


   public AnalysisContext createOlapConnection(String catalog) {
      Connection connection = olapMetadataManager.getConnection(catalog);
      return new AnalysisContext(catalog, connection);
   }

   /**
    * Delegates to the metadata manager, which keeps one help generator per context key in the
    * platform cache, so repeated calls for the same context share one instance.
    */
   public AnalyzerHelpRegistry getHelpGenerator(AnalysisContext analysisContext) {
      return olapMetadataManager.getHelpGenerator(analysisContext);
   }


   /**
    * Compares each cube's unique name, reduced by CubeUtil.getCubeName, with the requested name.
    * The loop does not stop at a match, so if several cubes match, the last one wins. No match
    * throws ValidationException carrying the name, so callers never get null.
    */
   public Cube getCube(Connection connection, String cubeName) {
      SchemaReader schemaReader = connection.getSchemaReader().withLocus();
      Cube[] cubes = schemaReader.getCubes();
      Cube usedCube = null;
      for (Cube cube : cubes) {
         if (CubeUtil.getCubeName(cube.getUniqueName()).equals(cubeName)) {
            usedCube = cube;
         }
      }
      if (usedCube == null) {
        throw new ValidationException(cubeName);
      }
      return usedCube;
   }

   /**
    * Passing true asks Mondrian to include calculated members in the list; the schema reader is
    * bound to a locus before reading.
    */
   public List<Member> getLevelMembers(AnalysisContext analysisContext, Level levelName) {
      log.debug("SchemaReader.getLevelMembers: " + levelName.getUniqueName());
      SchemaReader sr = analysisContext.getConnection().getSchemaReader().withLocus();
      List<Member> members = sr.getLevelMembers(levelName, true);
      return members;
   }


   /**
    * The formula is parsed into identifier segments and resolved as a unique member name; the true
    * flag makes Mondrian fail rather than return null when no member matches.
    */
   public Member getMeasureMember(Cube cube, String measureFormula) {
      SchemaReader sr = cube.getSchemaReader(null).withLocus();
      List<Id.Segment> idsegs = Util.parseIdentifier(measureFormula);
      Member member = sr.getMemberByUniqueName(idsegs, true);
      return member;
   }

   /**
    * validateReport treats a null result from this and the other help lookups as a configuration
    * error.
    */
   public AttributeHelp getAttributeHelp(AnalysisContext analysisContext, String cubeName, String attributeFormula)
   {
      return getHelpGenerator(analysisContext).getAttributeHelp(cubeName, attributeFormula);
   }

   public CubeHelp getCubeHelp(AnalysisContext analysisContext, String cubeFormula)
   {
      return getHelpGenerator(analysisContext).getCubeHelp(cubeFormula);
   }

   public MeasureHelp getMeasureHelp(AnalysisContext analysisContext, String cubeName, String measureFormula)
   {
      return getHelpGenerator(analysisContext).getMeasureHelp(cubeName, measureFormula);
   }


   /**
    * The first parsed segment names the hierarchy. The level part is taken with
    * MdxBuilder.getSegment at index 1, stripped of brackets, and compared with each level's plain
    * name. getHierarchy throws if the hierarchy is unknown, and a missing level throws
    * ConfigurationException with the full formula, so the result is never null.
    */
   public Level getHierarchyLevel(Cube cube, String levelUniqueName) {

      List<Id.Segment> idsegs;
      idsegs = Util.parseIdentifier(levelUniqueName);
      Hierarchy hierarchy = getHierarchy(cube, idsegs.get(0).toString());
      Level[] levels = hierarchy.getLevels();

      // now find the level object by lookup using the level name

      String levelLabel = MdxBuilder.stripBrackets(MdxBuilder.getSegment(levelUniqueName, 1));
      for( Level level : levels )
         if( level.getName().equals(levelLabel) )
            return level;

      throw new ConfigurationException(levelUniqueName);
   }

   /**
    * Searches every hierarchy of every dimension for an exact unique-name match. The break ends
    * only the inner loop, so the outer loop goes on scanning the remaining dimensions. No match
    * throws ConfigurationException.
    */
   public Hierarchy getHierarchy(Cube cube, String uniqueName)
   {
      Dimension dimensions[] = cube.getDimensions();
      Hierarchy hierarchy = null;

      for( int index = 0, dimensionLength = dimensions.length; index < dimensionLength; ++index )
         for (Hierarchy hierarchy1 : dimensions[index].getHierarchies())
            if (hierarchy1.getUniqueName().equals(uniqueName)) {
               hierarchy = hierarchy1;
               break;
            }

      if( hierarchy == null )
         throw new ConfigurationException(uniqueName);

      return hierarchy;
   }

   /**
    * Maps a failure to a report exception. An interrupted thread becomes ReportCancelledException
    * before anything else is checked. Otherwise it walks the cause chain from the outermost
    * exception and throws at the first cause that is a resource limit (RequestException), a query
    * timeout (QueryException) or an evaluation error (ReportValidationException with a localized
    * message). If none matches, the innermost cause is returned for the caller to report.
    */
   private Throwable processMondrianExceptions(ReportRequest reportRequest, Throwable ex) {
      if (Thread.currentThread().isInterrupted()) {
         throw new ReportCancelledException(reportRequest);
      }
      Throwable ultimateCause = ex;
      do {
        if (ultimateCause instanceof ResourceLimitExceededException) {
           throw new RequestException(reportRequest, ultimateCause);
        }
        if (ultimateCause instanceof QueryTimeoutException) {
           throw new QueryException(reportRequest, ultimateCause);
        }
        if( ultimateCause instanceof MondrianEvaluationException ) { 
           throw new ReportValidationException( localizationService.getString("ReportErrorMissingAggregator"), ultimateCause );
        }
        // Stopping when a cause is null or refers to itself keeps a self-referencing chain from
        // looping. Example: for a RuntimeException wrapping an SQLException that has no cause,
        // nothing matches, the loop stops at the SQLException, and that is returned.
        if (ultimateCause.getCause() == null || ultimateCause.equals(ultimateCause.getCause())) {
          break;
        } else {
          ultimateCause = ultimateCause.getCause();
        }
      } while (true);
      return ultimateCause;
   }

   /**
    * Parses the MDX, records the query on the request and marks it as started on the report's
    * cache helper. It then either executes the query or, in PARSE_REPORT mode, returns an empty
    * cell set without running it. Any throwable, including the cancellation thrown inside the try,
    * goes through processMondrianExceptions; if that returns instead of throwing, the cause is
    * wrapped in RuntimeException.
    */
   public CellSet executeQuery(ReportRequest request, ReportDefinition reportDefinition, ReportContext reportContext,
                               String mdx ) {
     
      AbstractCellSet cellSet = null;
      Result result = null;
      Query query = null;
      boolean queryStarted = false;
      Connection connection = request.getConnection();

      try {
         query = connection.parseQuery(mdx);
         // Explaining the plan costs extra work, so it happens only when debug output is on.
         if (rolapUtilLogger.isDebugEnabled()) {
            rolapUtilLogger.debug(mdx);
            StringWriter writer = new StringWriter();
            query.explain(new PrintWriter(writer, true));
            rolapUtilLogger.debug("Query Plan: " + writer.toString());
         }
         // Checked after parsing so that a cancelled request stops before the query is registered
         // or executed.
         if (Thread.currentThread().isInterrupted()) {
            throw new ReportCancelledException(request);
         }
         request.setQuery(query);
         // The flag is set only after queryStarted returns, so the finally block never calls
         // queryFinished for a query that was not started.
         reportDefinition.getCacheHelper().queryStarted();
         queryStarted = true;
         if( reportDefinition.getExecutionMode() == ReportOperation.PARSE_REPORT ) {
            cellSet = new EmptyCellSet();
         } else {
            result = connection.execute(query);
            cellSet = new ResultCellSet(result);
         }
         // queryFinished is called in the finally block below, whether or not the query succeeds.
         return cellSet;
      } catch (Throwable e) {
         Throwable toThrow = processMondrianExceptions(request, e);
         throw new RuntimeException(toThrow);
      } finally {
         if (queryStarted) {
            reportDefinition.getCacheHelper().queryFinished();
         }
      }
   }

   /**
    * Only parses the MDX and never executes it. Returns null when parsing succeeds, or the message
    * of the innermost cause when it fails. Causes that processMondrianExceptions maps, and an
    * interrupted thread, are thrown instead of returned.
    */
   public String validateQuery(ReportRequest reportRequest, ReportDefinition reportDefinition, String mdx) {
      if (rolapUtilLogger.isDebugEnabled()) {
         rolapUtilLogger.debug(mdx);
      }
      try {
         reportRequest.getConnection().parseQuery(mdx);
         return null;
      } catch (Throwable e) {
         Throwable toThrow = processMondrianExceptions(reportRequest, e);
         return toThrow.getMessage();
      }
   }

   /**
    * Builds the table once: it holds only the four arithmetic operators as reserved words and a
    * single parentheses definition, and init is called right after construction.
    */
   private CustomizedFunctionTable getValidationFunctionTable() {
      // bypass the default function definitions
      if (functionTable == null) {
         Set<String> reservedWords = new HashSet<String>();
         reservedWords.add("+");
         reservedWords.add("-");
         reservedWords.add("*");
         reservedWords.add("/");
         Set<FunDef> functionDefinitions = new HashSet<FunDef>();
         functionDefinitions.add(new ParenthesesFunDef(7));
         functionTable = new CustomizedFunctionTable(reservedWords, functionDefinitions);
         functionTable.init();
      }
      return functionTable;
   }

   public void setCVAppContext(AppContext context) {
      this.appContext = context;
   }


   public AppContext getCVAppContext() {
      return appContext;
   }

   /**
    * Returns null when the level's hierarchy has no All member; otherwise returns the unique name
    * of the hierarchy's default member.
    */
   public static String getAllMemberName(Level level) {
      if (!level.getHierarchy().hasAll())
         return null;

      return level.getHierarchy().getDefaultMember().getUniqueName();
   }

   /**
    * Does nothing and returns null unless some measure has a trend facet. It then applies three
    * checks in order and returns the first error message. A filter on a level not shown on rows or
    * columns must not sit below a trend level of the same hierarchy. No trend measure may
    * reference a summary. At least one dimension must stay unused by attributes and filters. On
    * success it also sets the request label to one free dimension.
    */
   private String validateTrendMeasure(ReportRequest reportRequest) {
      ReportDefinition reportDefinition = reportRequest.getContext();
      AnalysisContext analysisContext = reportRequest.getContent();

      String errMsg = null;
      List<Measure> measures = reportDefinition.getAllMeasures();
      List<Attribute> attributes = new ArrayList<Attribute>();
      attributes.addAll(reportDefinition.getRowAttributes());
      attributes.addAll(reportDefinition.getColumnAttributes());

      String cubeName = reportDefinition.getCube();
      List<String> trendLabels = new ArrayList<String>();
      List<Measure> measuresWithTrends = new ArrayList<Measure>();
      for (Measure measure : measures) {
         TrendFacet trendFacet = measure.getTrendFacet();
         if (trendFacet != null) {
            trendLabels.add(trendFacet.getTrendAttributeFormula());
            measuresWithTrends.add(measure);
         }
      }
      if (measuresWithTrends.size() == 0) {
         return null;
      }

      //check if we have filters above trend attributes
      Cube cube = getCube(reportRequest.getConnection(), cubeName);
      List<Level> levels = getLevelsForAttributes(attributes, cube);
      List<Filter> nonMeasureFilters = reportDefinition.getFilters();
      // Filters also returned by the [Measures] lookup are skipped below, so only attribute
      // filters are resolved to levels.
      List<Filter> measureFilters = reportDefinition.getFilters("[Measures]");

      List<Level> nonVisibleFilterLevels = new ArrayList<Level>();
      for (Filter f : nonMeasureFilters) {
         if( measureFilters.contains(f) )
            continue;
         Level level = getHierarchyLevel(cube, f.getFormula());
         // A filter level counts as non-visible only if no row or column attribute resolves to the
         // same level.
         if (!levels.contains(level)) {
            nonVisibleFilterLevels.add(level);
         }
      }
      for (Level level : nonVisibleFilterLevels) {
         for (String trendLabel : trendLabels) {
            List<Level> levelList = Arrays.asList(getHierarchy(cube, Util.parseIdentifier(trendLabel).get(0).toString()).getLevels());
            Level trendLevel = getHierarchyLevel(cube, trendLabel);
            // Levels are compared by their position in the trend hierarchy's level array. A filter
            // level from another hierarchy gets indexOf -1 and never triggers the error. Example:
            // with the trend level at index 1 and a filter on the level at index 2 of the same
            // hierarchy, 2 > 1, so the error is returned.
            if (levelList.indexOf(level) > levelList.indexOf(trendLevel)) {
               return localizationService.getString("ReportErrorTrendAboveNonVisualFilter", level.getName(), trendLevel.getName());
            }
         }
      }

      //also check whether a trend measure references a summary
      MeasureHelper mh = new MeasureHelper(reportDefinition);
      for( Measure m : measuresWithTrends ) 
         if( mh.referencesSummary(m.getFormula()) ) 
            return localizationService.getString("ReportErrorTrendOnSummary");
         
      //Now check if we have dimensions available for trends
      List<AttributeHelp> help = getCubeHelp(analysisContext, reportDefinition.getCube()).getFieldHelp().getAttributeHelp();
      // Free dimensions are the first segments of all attribute formulas in the cube help, minus
      // those used by row or column attributes and by any filter. Example: help fields under
      // [Time], [Store] and [Product], with [Time] on rows and a filter on [Store], leave only
      // [Product].
      Set<String> dims = new HashSet<String>();
      for (AttributeHelp ah : help) {
         dims.add(MdxBuilder.getFirstSegment(ah.getFormula()));
      }
      for (Attribute columnAttr : attributes) {
         dims.remove(MdxBuilder.getFirstSegment(columnAttr.getFormula()));
      }
      List<Filter> filters = reportDefinition.getFilters();
      for (Filter f : filters) {
         dims.remove(MdxBuilder.getFirstSegment(f.getFormula()));
      }
      // If every first segment is used, the error is returned. Otherwise one element of the
      // HashSet becomes the request label; its iteration order is not defined, so with several
      // free dimensions the choice is not predictable.
      if (dims.size() == 0) {
         errMsg = localizationService.getString("ReportErrorTrendFreeDimension");
      } else {
         //use the first free dimension as the label
         reportRequest.setLabel(dims.iterator().next());
      }
      return errMsg;
   }

   
   /**
    * Checks only percent-of and percent-of-running-sum measures whose formula refers to another
    * measure in the report; every other measure returns null. The summary-across setting picks the
    * headers: GRAND marks both, COLS marks columns, ROWS marks rows, and a LABEL break marks
    * columns when the break attribute is a column attribute and rows otherwise. ReportHelper then
    * looks for a measure that conflicts with the referenced one on those headers. If one is found,
    * the localized message names both measure type prefixes.
    */
   private String validateSummaryMeasure(ReportDefinition reportDefinition, Measure measure) {

      String errMsg = null;

      //
      // Verify whether or not there is a conflicting measure type.
      //

      Measure measureRef = null;
      MeasureTypeEnum measureTypeEnum = measure.getMeasureTypeEnum();

      if (MdxBuilder.isMeasureRef(measure.getFormula()))
         measureRef = reportDefinition.findMeasureById(measure.getFormula());

      if ((measureRef != null) && (( MeasureTypeEnum.PCTOF == measureTypeEnum )
                                   || ( MeasureTypeEnum.PCTRSUM == measureTypeEnum ) ) ) { 

         boolean onColHeader=false;
         boolean onRowHeader=false;
         SummaryAcrossEnum summaryAcrossEnum = measure.getSummaryFacet().getSummaryAcrossEnum();

         if( summaryAcrossEnum == SummaryAcrossEnum.GRAND ) {
            onColHeader=true;
            onRowHeader=true;
         } else if( summaryAcrossEnum == SummaryAcrossEnum.COLS ) {
            onColHeader=true;
         } else if( summaryAcrossEnum == SummaryAcrossEnum.ROWS ) {
            onRowHeader=true;
         } else {
            // The asserts run only when assertions are enabled. Without them, any other enum value
            // falls into the LABEL branch, and a break attribute that is not on columns is treated
            // as a row.
            assert( summaryAcrossEnum == SummaryAcrossEnum.LABEL );
            String breakFormula = measure.getSummaryFacet().getBreakAttributeFormula();
            if( reportDefinition.hasColumnAttribute( breakFormula ) )
               onColHeader=true;
            else {
                  assert( reportDefinition.hasRowAttribute( breakFormula ) );
                  onRowHeader = true;
               }
         }   

         //
         // Look for a measure whose summary is not visible, which conflicts with the referenced one.
         //
         Measure InvalidMeasureRef = null;
         InvalidMeasureRef = ReportHelper.findUnsupportedMeasure( reportDefinition, measureRef, onRowHeader, onColHeader );

         if( InvalidMeasureRef != null )
            errMsg = localizationService.getString( "ReportErrorPCTSummaryRestriction", 
                                                   MdxConstants.measureTypePrefix( measureTypeEnum ),
                                                   MdxConstants.measureTypePrefix( InvalidMeasureRef.getMeasureTypeEnum() ) );
      }
      return errMsg;
   }                              

   /**
    * Throws at the first problem found instead of collecting errors. The checks written here use
    * ReportException for a missing report type, ValidationException for cube problems,
    * ConfigurationException for missing or hidden fields, and ReportValidationException for
    * summary and trend rules.
    */
   public void validateReport( ReportRequest request ) {
      ReportDefinition reportDefinition = request.getContext();
      AnalysisContext analysisContext = request.getContent();

      if( reportDefinition.getReportTypeEnum() == null )
         throw new ReportException( "Report type should be specified" );

      // A null cube help means the cube is unknown for this context; the error reports the cube
      // and catalog names.
      CubeHelp cubeHelp = getCubeHelp( analysisContext, reportDefinition.getCube() );

      if( cubeHelp == null )
         throw new ValidationException( localizationService.getString( "MissingCubeHelp", reportDefinition.getCube(), 
                                                                      reportDefinition.getCatalog() ) );

      // Make sure we can access the cube object.
      if (cubeHelp.isHidden())
        throw new ValidationException("Unable to access cube " + cubeHelp.getDisplayLabel() + " because it is hidden.");

      List<Attribute> columnAttributes = reportDefinition.getColumnAttributes();
      List<Attribute> rowAttributes = reportDefinition.getRowAttributes();
      // Only visible measures are checked in this loop; validateTrendMeasure later looks at all
      // measures.
      List<Measure> measures = reportDefinition.getVisibleMeasures();

      String cubeUniqueName = reportDefinition.getCube();

      // Row attributes get the same test below: field help must exist and its presentation must
      // not be hidden.
      for( Attribute attribute : columnAttributes ) {
         AttributeHelp attributeHelp = getAttributeHelp( analysisContext, cubeUniqueName, attribute.getFormula() );
         if( attributeHelp == null )
            throw new ConfigurationException( "Unable to find field help for " + attribute.getFormula() );

        // Make sure we can access the field object (measure or attribute).
          if(attributeHelp.getPresentationFieldHelp().isHidden())
             throw new ConfigurationException("Unable to access field " +
                        attributeHelp.getPresentationFieldHelp().getDisplayLabel() + " because it is hidden.");
      }

      for( Attribute attribute : rowAttributes ) {
         AttributeHelp attributeHelp = getAttributeHelp( analysisContext, cubeUniqueName, attribute.getFormula() );
         if( attributeHelp == null )
            throw new ConfigurationException( "Unable to find field help for " + attribute.getFormula() );

        // Make sure we can access the field object (measure or attribute).
          if(attributeHelp.getPresentationFieldHelp().isHidden())
             throw new ConfigurationException("Unable to access field " +
                        attributeHelp.getPresentationFieldHelp().getDisplayLabel() + " because it is hidden.");
      }

      for( Measure measure : measures ) {

          MeasureTypeEnum measureTypeEnum = measure.getMeasureTypeEnum();

          //
          // Cannot sort on RSUM/GTOT measures.
          //

          if( ( measure.getSortOrderEnum() != SortOrderEnum.NONE ) ) 
             ReportHelper.validateMeasure(reportDefinition, measure, localizationService.getString("ReportErrorSortOnRSUM"));
          
          // An expression measure is checked through every measure name found in its expression,
          // and each of those must have field help that is not hidden.
          if( measureTypeEnum == MeasureTypeEnum.EXPRESSION ) {

             List<String> measureNames = MdxBuilder.findMeasureNameSet(measure.getExpression());

             for( String measureName : measureNames ) {

                MeasureHelp measureHelp = getMeasureHelp( analysisContext, cubeUniqueName, measureName );
                if( measureHelp == null )
                   throw new ConfigurationException( "Unable to find field help for " + measureName );

                if( measureHelp.getPresentationFieldHelp().isHidden())
                   throw new ConfigurationException( "Formula '" + measure.getExpression() + 
                                                    "' contains invalid measure references '" + measureName + "'" );
             }
          } else {
             // Validate summary measure type selections (for all problems or conflicts)
             // along rows and columns
             String errMsg = validateSummaryMeasure( reportDefinition, measure );
             if( errMsg != null )
                throw new ReportValidationException( errMsg );

             // Make sure we can access the measure object.
             if( MdxBuilder.isMeasureRef( measure.getFormula() ) )
                continue;
             MeasureHelp measureHelp = getMeasureHelp( analysisContext, cubeUniqueName, measure.getFormula() );
             if (measureHelp == null)
                throw new ConfigurationException("Unable to find field help for " + measure.getFormula());
             if (measureHelp.getPresentationFieldHelp().isHidden()) {
                throw new ConfigurationException("Unable to access field " +
                                                 measureHelp.getPresentationFieldHelp().getDisplayLabel() + 
                                                 " because it is hidden.");
             }
          }
      }

      // Trend rules run last, once attributes and measures have passed, and their returned message
      // becomes a ReportValidationException.
      String errMsg = validateTrendMeasure( request );

      if (errMsg != null) {
         throw new ReportValidationException(errMsg);
      }
   }

   /**
    * Resolves each attribute formula to its level in order. An unresolvable formula throws through
    * getHierarchyLevel, so the list holds one entry per attribute.
    */
   private List<Level> getLevelsForAttributes(List<Attribute> attributes, Cube cube) {
      List<Level> retVal = new ArrayList<Level>();
      for (Attribute attribute : attributes) {
         Level level = getHierarchyLevel(cube, attribute.getFormula());
         retVal.add(level);
      }
      return retVal;
   }

   public void setOlapMetadataManager(OlapMetaDataManager olapMetadataManager) {
      this.olapMetadataManager = olapMetadataManager;
   }

   public boolean isParentChild(AnalysisContext analysisContext, String cubeFormula, String levelFormula) {
      return getHelpGenerator(analysisContext).isParentChildLevel(cubeFormula, levelFormula);
   }
}
