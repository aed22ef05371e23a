/*
 * Resolves OLAP metadata for report work: it finds cubes, hierarchies and levels, runs small MDX
 * queries for level members, member captions and runs of week members, validates a report request
 * before it runs, and turns time members into dates. Connections and field help all come through
 * the injected OlapMetaDataManager, so that setter must be called before any lookup. Validation
 * messages come from the injected LocalizationService. validateReport checks the type, cube,
 * attributes and measures, stores the hanger dimension on the request as its label, and only then
 * calls the trend check, which reads that label.
 */
package com.calrodor.analyzer.service.impl;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportException;
import com.calrodor.analyzer.report.ReportException2;
import com.calrodor.analyzer.report.ReportRequest;
import com.calrodor.analyzer.report.mdx.MDXConstants;
import com.calrodor.analyzer.report.mdx.MDXGenerator;
import com.calrodor.analyzer.report.mdx.MDXMeasureDependencyResolver;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.AttributeTypeEnum;
import com.calrodor.analyzer.schema.CubeHelp;
import com.calrodor.analyzer.schema.MeasureHelp;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Filter;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.SortOrderEnum;
import com.calrodor.analyzer.schema.report.SummaryAcrossEnum;
import com.calrodor.analyzer.schema.report.TrendFacet;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.CVBaseAppContext;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.ConfigurationException;
import com.calrodor.analyzer.service.ServiceException;
import com.calrodor.analyzer.util.CommonUtil;
import com.calrodor.analyzer.util.CubeNameHelper;
import com.calrodor.analyzer.util.ReportUtil;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mondrian.rolap.RolapUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.Position;
import org.olap4j.PreparedOlapStatement;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.NamedList;
import org.pentaho.agilebi.modeler.models.annotations.ModelAnnotationGroup;

/**
 * Holds only collaborators injected through setters; each query or lookup takes the
 * AnalysisContext to work on as an argument.
 */
public class AnalysisAreaManager implements Serializable {

	private static final long serialVersionUID = 1721378943284448227L;

	private static Log log = LogFactory.getLog(AnalysisAreaManager.class);
	/**
	 * Generated MDX is logged at info on this class's log and, when enabled, also at debug under
	 * RolapUtil's logger category.
	 */
	private static Logger rolapUtilLogger = Logger.getLogger(RolapUtil.class);

	private AppContext appContext;
	private OlapMetaDataManager olapMetadataManager;
	private LocalizationService localizationService;

	public void setLocalizationService(LocalizationService localizationService) {
		this.localizationService = localizationService;
	}

	public LocalizationService getLocalizationService() {
		return localizationService;
	}

	public AnalysisContext createOlapConnection(String name) {
		return olapMetadataManager.getConnection(name);
	}

	public AnalysisContext createOlapConnection(String name, ModelAnnotationGroup m){
		return olapMetadataManager.getConnection(name, m);
	}

	public HelpGenerator getHelpGenerator (AnalysisContext rc){
		return olapMetadataManager.getHelpGenerator(rc);
	}

	/**
	 * Looks the cube up by name in the connection's schema; an OlapException is rethrown as an
	 * unchecked ServiceException carrying the cube name.
	 */
	public Cube getCube(OlapConnection conn, String cubeName) {
		try {
			return conn.getOlapSchema().getCubes().get(cubeName);
		} catch (OlapException e) {
			throw new ServiceException(cubeName, e);
		}

	}

	/**
	 * Accepts null so the finally blocks can call it when preparing failed; a failing close is
	 * only logged, so it never replaces the query's own result or exception.
	 */
	private static void closeStatement(PreparedOlapStatement pstmt) {
		if (pstmt == null) {
			return;
		}
		try {
			pstmt.close();
		} catch (SQLException e) {
			log.warn("Error closing olap statement", e);
		}
	}

	/**
	 * With isSetExpression the filter is raw MDX placed in braces; otherwise it is a member name
	 * matched against each level member's NAME, with single quotes escaped. For example, level
	 * [Time].[Year] and filter 2004 give FILTER([Time].[Year].MEMBERS,
	 * [Time].[Year].CURRENTMEMBER.NAME = '2004'). The query slices on a constant calculated
	 * measure, so only the axis members matter.
	 */
	@SuppressWarnings("unchecked")
	public List<Member> getLevelMembers(AnalysisContext reportContent, String cubeName, String levelName, String filter, boolean isSetExpression) {

		StringBuilder sb = new StringBuilder();

		// The leading // line is an MDX comment that tags the query text in the logs.
		sb.append("// GET_LEVEL_MEMBERS").append(MDXGenerator.separator);
		sb.append("WITH MEMBER [Measures].[Zero] as 0").append(MDXGenerator.separator);
		sb.append("SELECT ");
		if (isSetExpression) {
			sb.append("{").append(filter).append("}");
		} else {
			sb.append("FILTER(").append(levelName).append(".MEMBERS, ");
			sb.append(levelName).append(".CURRENTMEMBER.NAME = '").append(MDXParseUtil.escapeSingleQuotes(filter)).append("')");
		}
		sb.append(" ON 0").append(MDXGenerator.separator);
		sb.append(" FROM ").append(CubeNameHelper.formatCubeName(cubeName)).append(MDXGenerator.separator);
		sb.append("WHERE [Measures].[Zero]").append(MDXGenerator.separator);

		log.info(sb);
		if (rolapUtilLogger.isDebugEnabled()) {
			rolapUtilLogger.debug(sb);
		}

		List<Member> ret = new ArrayList<Member>();

		PreparedOlapStatement pstmt = null;
		try {

			pstmt = reportContent.getOlapConnection().prepareOlapStatement(sb.toString());
			CellSet cs = pstmt.executeQuery();
			// Only axis 0 is queried and it holds one hierarchy, so the first member of each
			// position is the member itself.
			for (Position p: cs.getAxes().get(0).getPositions()) {
				ret.add(p.getMembers().get(0));
			}
		} catch (OlapException e) {
			throw new RuntimeException("Error in getting level members using mdx: " + sb.toString(), e);
		} finally {
			closeStatement(pstmt);
		}

		return ret;
	}

	/**
	 * memberName is spliced in unescaped as an MDX member expression; its Caption becomes a
	 * calculated measure, and the single cell 0 holds the caption as its formatted value.
	 */
	public String getMemberCaption(AnalysisContext reportContent, String cubeName, String memberName) {

		StringBuilder sb = new StringBuilder();

		sb.append("// GET_MEMBER_CAPTION").append(MDXGenerator.separator);
		sb.append("WITH MEMBER [Measures].[captionColumn] as ").append(memberName).append(".Caption").append(MDXGenerator.separator);
		sb.append("SELECT ");
		sb.append("{[Measures].[captionColumn]}").append(" ON COLUMNS ");
		sb.append(MDXGenerator.separator);
		sb.append(" FROM ").append(CubeNameHelper.formatCubeName(cubeName)).append(MDXGenerator.separator);

		log.info(sb);
		if (rolapUtilLogger.isDebugEnabled()) {
			rolapUtilLogger.debug(sb);
		}

		PreparedOlapStatement pstmt = null;
		try {

			pstmt = reportContent.getOlapConnection().prepareOlapStatement(sb.toString());
			CellSet cs = pstmt.executeQuery();
			Cell c = cs.getCell(0);
			return c.getFormattedValue();

		} catch (OlapException e) {
			throw new RuntimeException("Error in getting member caption using mdx: " + sb.toString(), e);
		} finally {
			closeStatement(pstmt);
		}
	}

	/**
	 * Finds the week numweeks weeks away from the member at lookup offset 0, or every week up to
	 * it; a negative numweeks uses negative lookup offsets. Lookups can return the same member
	 * more than once, so more lookups than weeks are queried and repeated names are folded
	 * together while reading.
	 */
	@SuppressWarnings("unchecked")
	public List<Member> getWeekMembers(AnalysisContext reportContent, String cubeName, String levelName, int numweeks, boolean includeBetween, boolean includeActualToDate) {

		StringBuilder sb = new StringBuilder();

		sb.append("// GET_WEEK_MEMBERS").append(MDXGenerator.separator);
		sb.append("WITH MEMBER [Measures].[Zero] as 0").append(MDXGenerator.separator);
		sb.append("SELECT {").append(MDXGenerator.separator);

		boolean reverseOrder = false;
		if (numweeks<0) {
			reverseOrder = true;
		}
		// From here numweeks is the distance only; the direction is kept in reverseOrder.
		numweeks = Math.abs(numweeks);

		// Number of member lookups to query so that enough distinct weeks come back.
		int numyears = (int) Math.ceil((numweeks + 1) * 64.0 / 52.0);

		Level level = getHierarchyLevel(reportContent, cubeName, levelName);
		// The time type decides which members are looked up.
		AttributeHelp ah = getAttributeHelp(reportContent, cubeName, levelName);

		// Offsets 0 to numyears-1, negated when reverseOrder, go into one comma-separated set. For
		// example, numweeks -4 gives numweeks 4, numyears ceil(5*64/52) = 7 and offsets 0, -1,
		// ..., -6.
		for (int i = 0; i < numyears; i++) {

			if (i!=0) {
				sb.append(",").append(MDXGenerator.separator);
			}

			String s = MDXParseUtil.getTimeMemberByLookup(level, ah, ah.getType(), (reverseOrder? -1*i : i));
			sb.append(s);
		}

		sb.append("} ON 0").append(MDXGenerator.separator);
		sb.append(" FROM ").append(CubeNameHelper.formatCubeName(cubeName)).append(MDXGenerator.separator);
		sb.append("WHERE [Measures].[Zero]").append(MDXGenerator.separator);

		log.info(sb);
		if (rolapUtilLogger.isDebugEnabled()) {
			rolapUtilLogger.debug(sb);
		}

		// countWeeks starts at -1 so the first name read becomes week 0, the week at offset 0.
		int countWeeks = -1;
		String prevName = null;
		List<Member> ret = new ArrayList<Member>();

		PreparedOlapStatement pstmt = null;
		try {

			pstmt = reportContent.getOlapConnection().prepareOlapStatement(sb.toString());
			CellSet cs = pstmt.executeQuery();
			for (Position p: cs.getAxes().get(0).getPositions()) {
				String currentName = p.getMembers().get(0).getName();
				// Only a change from the previous position's name starts a new week, so adjacent
				// duplicates count once. For example, names A, A, B, C, D give week numbers 0, 0,
				// 1, 2, 3.
				if (!currentName.equals(prevName)) {
					countWeeks++;
					prevName = currentName;
				}

				if (countWeeks > numweeks) {
					break;
				}
				// With numweeks 2 and those names, the default keeps only C; includeBetween keeps
				// B and C; includeActualToDate together with includeBetween also keeps both A
				// positions.
				if (!includeActualToDate && countWeeks == 0) {
					continue;
				}
				if (countWeeks == numweeks || includeBetween) {
					ret.add(p.getMembers().get(0));
				}
			}
		} catch (OlapException e) {
			throw new RuntimeException("Error in getting level members using mdx: " + sb.toString(), e);
		} finally {
			closeStatement(pstmt);
		}
		// Negative offsets produce members in falling offset order; reversing returns them in
		// rising offset order, like the forward case.
		if (reverseOrder) {
			Collections.reverse(ret);
		}
		return ret;
	}

	/**
	 * The help lookups fetch the context's HelpGenerator on every call; validateReport treats a
	 * null result from them as missing field help.
	 */
	public AttributeHelp getAttributeHelp(AnalysisContext reportContent, String cubeName, String attributeFormula) {
		HelpGenerator hg = getHelpGenerator(reportContent);
		AttributeHelp ah = hg.getAttributeHelp(cubeName, attributeFormula);
		return ah;
	}

	public CubeHelp getCubeHelp(AnalysisContext reportContent, String cubeName) {
		HelpGenerator hg = getHelpGenerator(reportContent);
		CubeHelp cubeHelp = hg.getCubeHelp(cubeName);
		return cubeHelp;
	}

	public MeasureHelp getMeasureHelp(AnalysisContext reportContent, String cubeName, String measureFormula) {
		HelpGenerator hg = getHelpGenerator(reportContent);
		MeasureHelp measureHelp = hg.getMeasureHelp(cubeName, measureFormula);
		return measureHelp;
	}

	/**
	 * Whether levelName is a three-part token decides how its hierarchy name is extracted. The
	 * level must then match a level's unique name exactly, or a ConfigurationException naming it
	 * is thrown.
	 */
	public Level getHierarchyLevel(AnalysisContext reportContent, String cubeName, String levelName) {
		boolean useThreePartNames = false;
		if (MDXParseUtil.isThreePartToken(levelName)) {
			useThreePartNames = true;
		}
		String hierarchyName = MDXParseUtil.extractHierarchy(levelName, useThreePartNames);
		Hierarchy h = getHierarchy(reportContent, cubeName, hierarchyName);
		for (Level l: h.getLevels()) {
			if (l.getUniqueName().equals(levelName)) {
				return l;
			}
		}
		throw new ConfigurationException(levelName);
	}

	/**
	 * Scans the cube's hierarchies for an exact unique-name match and throws
	 * ConfigurationException with that name when none matches.
	 */
	public Hierarchy getHierarchy(AnalysisContext reportContent, String cubeName, String hierarchyName) {
		Cube c = getCube(reportContent.getOlapConnection(), cubeName);
		for (Hierarchy h: c.getHierarchies()) {
			if (h.getUniqueName().equals(hierarchyName)) {
				return h;
			}
		}
		throw new ConfigurationException(hierarchyName);
	}

	public void setCVAppContext(AppContext appContext) {
		this.appContext = appContext;
	}

	public AppContext getCVAppContext() {
		return this.appContext;
	}

	/* Returns the unique name of the "All" member of a level's hierarchy or null if it
	 * doesn't exist.
	 */
	public static String getAllMemberName(Level l){
		// Both checks are needed: hasAll only says the hierarchy has an All level, while the
		// default member can still be another member, which also yields null.
		if (!l.getHierarchy().hasAll()) {
			return null;
		}

		Member m;
		try {
			m = l.getHierarchy().getDefaultMember();
			if (!m.isAll()) {
				return null;
			}
		} catch (OlapException e) {
			throw new RuntimeException(e);
		}

		return m.getUniqueName();
	}

	/**
	 * Returns a localized error message, or null when the trend measures are valid. It runs three
	 * checks in order and returns the first failure: filter levels deeper than a trend level,
	 * trend measures that depend on a summary measure, and a request with no label.
	 */
	private String validateTrendMeasure(ReportRequest reportRequest) {
		ReportDefinition reportDefinition = reportRequest.getReportDefinition();
		AnalysisContext reportContent = reportRequest.getContent();

		String errorMessage = null;
		List<Measure> measures = reportDefinition.getMeasureList();
		List<Attribute> visualAttributes = new ArrayList<Attribute>();
		visualAttributes.addAll(reportDefinition.getColumnAttributeList());
		visualAttributes.addAll(reportDefinition.getRowAttributeList());
		String cubeName = reportDefinition.getCube();
		List<String> trendAttributeFormulas = new ArrayList<String>();
		List<Measure> trendMeasures = new ArrayList<Measure>();

		// Gather up all the trend attribute formulas
		for (Measure m : measures) {
			TrendFacet tf = m.getTrendFacet();
			if (tf != null) {
				trendAttributeFormulas.add(tf.getTrendAttributeFormula());
				trendMeasures.add(m);
			}
		}

		// With no trend measure nothing else is checked, including the free-hierarchy label.
		if (trendMeasures.size() == 0) {
			return null;
		}

		// Get visual levels
		List<Level> visualLevels = getLevelsForAttributes(reportContent, cubeName, visualAttributes);

		// Get all non-visual levels of filters that are not measure filters
		List<Filter> allFilters = reportDefinition.getFilterList();
		List<Filter> measureFilters = reportDefinition.getFiltersByHierarchy("[Measures]");
		List<Level> nonVisualFilterLevels = new ArrayList<Level>();
		for (Filter af : allFilters) {
			// Filters on the [Measures] hierarchy are skipped. Every other filter must resolve to
			// a level, and levels already shown on rows or columns are ignored.
			if (!measureFilters.contains(af)) {
				Level l = getHierarchyLevel(reportContent, cubeName, af.getFormula());
				if (!visualLevels.contains(l)) {
					nonVisualFilterLevels.add(l);
				}
			}
		}

		// A non-visual filter level below a trend attribute's level makes the report invalid
		for (Level l : nonVisualFilterLevels) {
			for (String trendFormula : trendAttributeFormulas) {
				String hierarchyName = MDXParseUtil.extractHierarchy(trendFormula, MDXParseUtil.isThreePartToken(trendFormula));
				NamedList<Level> levelList = getHierarchy(reportContent, cubeName, hierarchyName).getLevels();

				Level l2 = getHierarchyLevel(reportContent, cubeName, trendFormula);
				// Positions are compared within the trend attribute's hierarchy, and a filter
				// level from another hierarchy has index -1 and never fails. For example, with
				// levels Year, Quarter, Month at indices 0, 1, 2, a non-visual filter on Month (2)
				// under a trend on Quarter (1) fails.
				if (levelList.indexOf(l) > levelList.indexOf(l2)){
					errorMessage = localizationService.getString("ReportErrorTrendAboveNonVisualFilter", l.getName(), l2.getName());
					return errorMessage;
				}
			}
		}

		// A trend measure may not depend on a summary measure

		MDXMeasureDependencyResolver dr = new MDXMeasureDependencyResolver(reportDefinition);
		for (Measure m : trendMeasures) {
			String formula = m.getFormula();
			if (dr.formulaDependsOnSummaryMeasure(formula)) {
				errorMessage = localizationService.getString("ReportErrorTrendOnSummary");
				return errorMessage;
			}
		}

		// validateReport sets the label from getHangerDimension; null means every hierarchy is
		// already used by an attribute or filter.
		if (reportRequest.getLabel() == null) {
			errorMessage = localizationService.getString("ReportErrorTrendFreeDimension");
		}
		return errorMessage;
	}

	/**
	 * Returns a hierarchy that has field help in the cube but is not used by any row or column
	 * attribute or filter, or null when none is left. The selection flag decides how each
	 * hierarchy name is extracted. When several remain, the one returned follows HashSet iteration
	 * order, not cube order.
	 */
	private String getHangerDimension(CubeHelp ch, ReportDefinition rd) {
		List<Attribute> allAttributes = new ArrayList<Attribute>();
		allAttributes.addAll(rd.getColumnAttributeList());
		allAttributes.addAll(rd.getRowAttributeList());
		List<AttributeHelp> attributeHelp = ch.getFieldHelp().getAttributeHelp();
		Set<String> allHierarchies = new HashSet<String>();

		for (AttributeHelp ah : attributeHelp) {
			String hierarchyFormula = MDXParseUtil.extractHierarchy(ah.getFormula(), rd.isSelectionFlag());
			allHierarchies.add(hierarchyFormula);
		}

		for (Attribute a : allAttributes) {
			allHierarchies.remove(MDXParseUtil.extractHierarchy(a.getFormula(), rd.isSelectionFlag()));
		}

		List<Filter> allFilters = rd.getFilterList();
		for (Filter f : allFilters) {
			allHierarchies.remove(MDXParseUtil.extractHierarchy(f.getFormula(), rd.isSelectionFlag()));
		}

		if (allHierarchies.size() == 0) {
			return null;
		}
		return allHierarchies.iterator().next();
	}

	/**
	 * Returns a localized error or null. Only PCTOF and PCTRSUM measures whose formula references
	 * another measure of the report are checked: the summary direction is turned into the axes it
	 * spans, and ReportUtil looks for a measure that cannot be summarized across them.
	 */
	private String validateSummaryMeasure(ReportDefinition reportDetails, Measure m) {
		String errMsg = null;

		Measure unsupported = null;

		MeasureTypeEnum typeEnum = m.getMeasureTypeEnum();
		Measure innerMeasure = null;
		if (MDXParseUtil.isMeasureRef(m.getFormula())) {
			innerMeasure = reportDetails.getMeasureById(m.getFormula());
		}

		if (innerMeasure != null && (MeasureTypeEnum.PCTOF == typeEnum
				||  MeasureTypeEnum.PCTRSUM == typeEnum)) {

			boolean rows = false, columns=false;

			SummaryAcrossEnum sum = m.getSummaryFacet().getSummaryAcrossEnum();
			// GRAND spans both axes, and COLS and ROWS span one each; LABEL spans whichever axis
			// holds the break attribute.
			if (sum == SummaryAcrossEnum.GRAND) {
				rows = columns = true;
			}
			else if (sum == SummaryAcrossEnum.COLS) {
				columns = true;
			}
			else if (sum == SummaryAcrossEnum.ROWS) {
				rows = true;
			} else {
				// Break on one of the axes
				assert (sum == SummaryAcrossEnum.LABEL);
				// The asserts only run with assertions enabled; otherwise a break attribute not on
				// the columns is treated as a row attribute.
				String breakFormula = m.getSummaryFacet().getBreakAttributeFormula();
				if (reportDetails.hasColumnAttribute(breakFormula)) {
					columns = true;
				} else {
					assert(reportDetails.hasRowAttribute(breakFormula));
					rows = true;
				}
			}

			unsupported = ReportUtil.findUnsupportedMeasure(reportDetails, innerMeasure, rows, columns);
			if (unsupported != null) {
				errMsg = localizationService
							.getString("ReportErrorPCTSummaryRestriction",
									MDXConstants.measureTypeEnumToString(typeEnum),
									MDXConstants.measureTypeEnumToString(unsupported.getMeasureTypeEnum()));
			}
		}
	return errMsg;

	}

	/**
	 * Reports the first problem found by throwing; nothing is collected or returned.
	 */
	public void validateReport(ReportRequest rr){
		ReportDefinition reportDetails = rr.getReportDefinition();
		AnalysisContext reportContent = rr.getContent();

        if (reportDetails.getReportTypeEnum() == null){
        	throw new ReportException2("Report type should be specified");
        }
		// Missing cube help gives a localized error naming the cube and catalog; a hidden cube is
		// rejected with a fixed English message.
		CubeHelp ch = getCubeHelp(reportContent, reportDetails.getCube());
		if (ch == null){
			throw new ServiceException(localizationService.getString("MissingCubeHelp", reportDetails.getCube(), reportDetails.getCatalog()));
		}

		if (ch.isHidden()){
			throw new ServiceException("Unable to access cube " + ch.getDisplayLabel() + " because it is hidden.");
		}

		List<Attribute> rowAttributes = reportDetails.getRowAttributeList();
		List<Attribute> columnAttributes = reportDetails.getColumnAttributeList();
		List<Measure> measures = reportDetails.getMeasures();
		String cubeName = reportDetails.getCube();

		// Row and column attributes get the same two checks: field help must exist and its
		// presentation help must not be hidden.
		for (Attribute a: rowAttributes){
			AttributeHelp ah = getAttributeHelp( reportContent, cubeName, a.getFormula());
			if (ah == null){
				throw new ConfigurationException("Unable to find field help for " + a.getFormula());
			}
			if (ah.getPresentationFieldHelp().isHidden() ){
				throw new ConfigurationException("Unable to access field " +
					ah.getPresentationFieldHelp().getDisplayLabel() + " because it is hidden.");
			}
		}

		for (Attribute a: columnAttributes){
			AttributeHelp ah = getAttributeHelp( reportContent, cubeName, a.getFormula());
			if (ah == null){
				throw new ConfigurationException("Unable to find field help for " + a.getFormula());
			}
			if (ah.getPresentationFieldHelp().isHidden() ){
				throw new ConfigurationException("Unable to access field " +
						ah.getPresentationFieldHelp().getDisplayLabel() + " because it is hidden.");
			}
		}

		rr.setLabel(getHangerDimension(ch, reportDetails));
		for (Measure m: measures) {
			MeasureTypeEnum e = m.getMeasureTypeEnum();
			// Any measure with a sort order is passed to ReportUtil.rejectRsumDependency with the
			// localized running-sum sort message.
			if (m.getSortOrderEnum() != SortOrderEnum.NONE) {
				ReportUtil.rejectRsumDependency(reportDetails, m, localizationService.getString("ReportErrorSortOnRSUM") );
			}

			// For an expression measure only the unique measures named in the expression are
			// checked for help; they are not checked for being hidden.
			if (e == MeasureTypeEnum.EXPRESSION){
				String expr = m.getExpression();
				Set<String> s =  MDXParseUtil.parseExpressionForUniqueMeasures(expr);
				for (String measureFormula: s){
					MeasureHelp mh = getMeasureHelp(reportContent, cubeName, measureFormula);
					if (mh == null){
						throw new ConfigurationException("Unable to find field help for " + measureFormula);
					}
				}

			} else {
				// Summary validation runs before the measure-reference skip, so PCTOF and PCTRSUM
				// measures over other measures are still checked.
				String errMsg = validateSummaryMeasure(reportDetails, m);
				if (errMsg != null) {
					throw new ReportException(errMsg);
				}

				
				//the measure ref is on another measure so skip this part of the logic.
				if( MDXParseUtil.isMeasureRef(m.getFormula()) ) {
					continue;
				}

				// A measure built directly on a cube measure needs field help that is not hidden.
				MeasureHelp mh = getMeasureHelp(reportContent, cubeName, m.getFormula());
				if (mh == null){
					throw new ConfigurationException("Unable to find field help for " + m.getFormula());
				}else{
					if (mh.getPresentationFieldHelp().isHidden()){
						throw new ConfigurationException("Unable to access field " +
							mh.getPresentationFieldHelp().getDisplayLabel() + " because it is hidden.");
					}
				}
			}

        }

        //validate the trend measures at this point
		String errMsg = validateTrendMeasure( rr );
		if (errMsg != null) {
			throw new ReportException( errMsg );
		}

	}

	/**
	 * Keeps the attributes' order; an attribute with no matching level throws
	 * ConfigurationException through getHierarchyLevel.
	 */
	private List<Level> getLevelsForAttributes(AnalysisContext reportContent, String cubeName, List<Attribute> attributes) {
		List<Level> levels = new ArrayList<Level>();

		for (Attribute attr: attributes){
			Level l = getHierarchyLevel(reportContent, cubeName, attr.getFormula());
			levels.add(l);
		}

		return levels;
	}

	public void setOlapMetadataManager(OlapMetaDataManager olapMetadataManager){
		this.olapMetadataManager = olapMetadataManager;
	}

	public boolean isParentChild(AnalysisContext rc, String cubeName, String attributeFormula){
		HelpGenerator hg = getHelpGenerator(rc);
		return hg.isParentChildLevel(cubeName, attributeFormula);
	}

	/**
	 * A cube-level setting in the help wins; otherwise the report.drill.links.disabled property
	 * decides, defaulting to false.
	 */
	public boolean isDrillLinkDisabled(AnalysisContext rc, String cubeName){
		HelpGenerator hg = getHelpGenerator(rc);
		if (hg.isDrillLinkDisabled(cubeName)){
			return true;
		}
		return appContext.getBooleanProperty("report.drill.links.disabled", false);
	}

	/**
	 * Turns a member of a dated level into a Date using the level's date format from its help, and
	 * rejects levels without a format and date-lookup levels. memberFormula must begin with the
	 * hierarchy name and a dot. For example, hierarchy [Time] (6 characters) and member
	 * [Time].[2004].[Q1] leave [2004].[Q1] as the reference member.
	 */
	public Date getDateByMember(AnalysisContext rc, String cubeName, String levelFormula, String memberFormula) throws ParseException {
		AttributeHelp ah = getAttributeHelp(rc, cubeName, levelFormula);
		String format = ah.getCurrentDateMember();
		if (format == null) {
			// This means we don't have an @AnalyzerDateFormat annotation on this level, so we can't find a date
			throw new IllegalStateException("No AnalyzerDateFormat annotation defined on level: " + levelFormula);
		}

		if (ah.isUseDateLookup()) {
			throw new IllegalStateException("Not supported on fiscal calendar levels." + levelFormula);
		}

		HelpGenerator hg = getHelpGenerator(rc);
		String hierarchyName = MDXParseUtil.extractHierarchy(ah.getFormula(), hg.usesThreePartNames());
		// The +1 here is to account for the "." that we chop off in the next step
		String referenceMember = memberFormula.substring(hierarchyName.length()+1);
		if (ah.getType() == AttributeTypeEnum.TIME_DATE) {
			// A format string without a token at index 1 is matched against the base member name only
			String newRef = MDXParseUtil.getTokensByIndex(format, 1, false);
			if (newRef == null) {
				referenceMember = "[" + MDXParseUtil.getBaseToken(referenceMember) + "]";
			}
		}
		Level level = getHierarchyLevel(rc, cubeName, levelFormula);
		return parseDateMember(level, levelFormula, referenceMember, format);
	}

	/**
	 * Gets the token in a result-set name at a specific index.
	 *
	 * @param name The result-set name with tokens
	 * @param index Index of token starting from 0
	 * @return Token, or an empty string if there is none
	 */
	private String getTokenAtIndex(String name, int index) {
		String returnedString = MDXParseUtil.getTokenAtIndex(name, index);
		// Null becomes empty so parseDateMember's StringBuilder appends nothing instead of the
		// text null.
		returnedString = returnedString == null ? "" : returnedString;
		return returnedString;
	}

	/**
	 * Parses a query/result-set response name into a Date - quarters are handled here by
	 * moving the date forward to the first month of the matching quarter
	 *
	 * @param level         Target level being filtered on.
	 * @param targetLevelName the unique level name of the level we want to know the value for
	 * @param memberUniqueName member name to parse.
	 * @param formatString  The date format string; must be compliant with
	 *                      {@link SimpleDateFormat}
	 * @return Date result.
	 * @throws ParseException
	 */
	Date parseDateMember(Level level, String targetLevelName, String memberUniqueName, String formatString) throws ParseException {
		// Walks the hierarchy's levels from the top, skipping All, and pairs member token i with
		// format token i for each level down to the target. Ordinary levels append both tokens,
		// while a quarter level only records its tokens. For example, for Year, Quarter, Month
		// with target Quarter, only the year token is parsed; the date then moves (quarter - 1) *
		// 3 months, so Q3 of a year parsed as January 1 becomes July 1.
		String localeName;
		int i = 0;
		StringBuilder sb = new StringBuilder();
		StringBuilder format = new StringBuilder();
		String quarterString = null;
		String quarterFormat = null;
		Hierarchy h = level.getHierarchy();
		for (Level l : h.getLevels()) {
			if (l.getLevelType() == Level.Type.ALL) {
				continue;
			} else if (l.getLevelType() == Level.Type.TIME_QUARTERS) {
				quarterString = getTokenAtIndex(memberUniqueName, i);
				quarterFormat = getTokenAtIndex(formatString, i);
				if (l.getUniqueName().equals(targetLevelName)) {
					break;
				}
				// A quarter above the target still consumes one token position.
				++i;
				//
				// A quarter acts more like a container that will process its expected token and
				// then place the final date value itself. Since it's a container, it acts differently
				// than other date levels that expect to take in their specific token(s),
				// therefore, we defer quarter setting until later
				//
			} else {
				sb.append(getTokenAtIndex(memberUniqueName, i));
				// Since we're accumulating TOKENS, so is the format
				format.append(getTokenAtIndex(formatString, i));
				++i;
				if (l.getUniqueName().equals(targetLevelName)) {
					break;
				}
			}
		}
		// The locale comes from the CVBaseAppContext singleton's property, not from the injected
		// appContext; when it is unset the JVM default is kept.
		Locale locale = Locale.getDefault();
		if ((localeName = CVBaseAppContext.getInstance().getProperty("filter.relative.dates.locale")) != null) {
			locale = new Locale(localeName);
		}

		String memberName = sb.toString();
		Date dt;

		// A blank member string, such as when no non-quarter level precedes the target, falls back
		// to the current time.
		if (CommonUtil.isBlank((Object)memberName)) {
			//
			// If for whatever reason we can't build up the member unique name then just
			// return the default of now
			//
			dt = Calendar.getInstance().getTime();
		} else {
			//
			// Just parse the identifiable(s) for this date
			//
			SimpleDateFormat sdf = new SimpleDateFormat(format.toString(), locale);
			dt = sdf.parse(memberName);
		}
		// The shift depends on the passed level's type; a quarter met above a different target
		// level changes nothing here.
		if (level.getLevelType() == Level.Type.TIME_QUARTERS) {
			// Find quarter and move front of date to corresponding month
			int quarter = Integer.valueOf(extractQuarterNumber(quarterFormat, quarterString));
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dt);
			calendar.add(Calendar.MONTH, (quarter - 1) * 3);
			dt = calendar.getTime();
		}
		return dt;
	}

	/**
	 * Finds the first unquoted Q or q in the format, counts the non-quote characters before it as
	 * the offset into quarterString, and reads one digit, or two when the letter is doubled. For
	 * example, with format 'Q'q the quote marks are not counted but the quoted Q is, so the offset
	 * is 1 and Q3 yields 3. Any failure reading the digits, including a short or null
	 * quarterString, becomes a ParseException with offset -1.
	 */
	int extractQuarterNumber(String quarterFormat, String quarterString) throws ParseException {
		boolean inQuote = false;
		int quarterIndex = 0;
		boolean twoDigits = false;
		// Figure out number of digits expected in quarter
		for (int i = 0; i < quarterFormat.length(); i++) {
			char cero = quarterFormat.charAt(i);
			if (!inQuote && (cero == 'Q' || cero == 'q')) {
				if ((i + 1) < quarterFormat.length() && quarterFormat.charAt(i) == quarterFormat.charAt(i + 1)) {
					twoDigits = true;
				}
				break;
			} else if (cero == '\'') {
				inQuote = !inQuote;
			}
			if (cero != '\'') {
				quarterIndex++;
			}
		}
		try {
			return
					Integer.valueOf(
							quarterString.substring(
									quarterIndex, quarterIndex + (twoDigits ? 2 : 1)
							)
					);
		} catch (RuntimeException e) {
			// Normalize exception
			throw new ParseException(e.toString(), -1);
		}
	}
}
