/*
 * Turns a crosstab query result into display text: measure, member and attribute labels, measure
 * descriptions, "About this report" entries, filter summaries, and formatted or numeric cell
 * values. The constructor takes the report definition, help generator and localization service
 * from the grid and area manager, indexes the report's row and column attributes by formula, and
 * works out whether the measures use at most one aggregation kind. Cell access goes through
 * getCell, which returns null for error, null and suppressed cells. getFormattedValue parses
 * pipe-separated markup into formatOverrides, and getCellColor later reads that map, so a cell's
 * colour reflects the most recent getFormattedValue call.
 */
package com.calrodor.analyzer.report.crosstab;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.QueryResultInfo;
import com.calrodor.analyzer.report.ReportLevel;
import com.calrodor.analyzer.report.RequestCauseException;
import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.report.mdx.MDXConstants;
import com.calrodor.analyzer.report.mdx.MDXConstants.AggTypeEnum;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.AttributeTypeEnum;
import com.calrodor.analyzer.schema.MeasureHelp;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Condition;
import com.calrodor.analyzer.schema.report.Conditions;
import com.calrodor.analyzer.schema.report.Filter;
import com.calrodor.analyzer.schema.report.FormatShortcutEnum;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.Predicate;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;
import com.calrodor.analyzer.schema.report.Predicates;
import com.calrodor.analyzer.schema.report.SummaryAcrossEnum;
import com.calrodor.analyzer.schema.report.SummaryFacet;
import com.calrodor.analyzer.schema.report.TopBottom;
import com.calrodor.analyzer.schema.report.TrendDirectionEnum;
import com.calrodor.analyzer.schema.report.TrendFacet;
import com.calrodor.analyzer.schema.report.TrendTypeEnum;
import com.calrodor.analyzer.service.CVBaseAppContext;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.ChartSettings;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.service.impl.HelpGenerator;
import com.calrodor.analyzer.service.impl.NumberFormatPattern;
import com.calrodor.analyzer.util.ReportUtil;
import com.calrodor.analyzer.util.TextUtil;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import mondrian.rolap.RolapUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.olap4j.Cell;
import org.olap4j.Position;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.Property;

/**
 * Renders labels, captions, summaries and cell values of a report result.
 *
 */
public class CellRenderer implements Serializable {

	private static final long serialVersionUID = 286231833769413818L;

	/**
	 * Source of cell values, axis positions, measures and settings; the report definition and
	 * analysis context are also read from it.
	 */
	ReportGrid grid;
	ReportDefinition reportDef;
	AnalysisAreaManager areaManager;
	HelpGenerator helpGenerator;
	AppContext appContext;
	LocalizationService localization;
	Log log = LogFactory.getLog(this.getClass());
	/**
	 * Row and column attributes of the report keyed by formula, filled once in the constructor; a
	 * formula present on both axes maps to the row attribute, since rows are added last. Read by
	 * getAttributeLabel and getCellProperties.
	 */
	Map<String, Attribute> attributesByFormula = new HashMap<String, Attribute>();
	protected String placeholder;
	/**
	 * Localized replacements for a "#null" member caption and for an empty or all-whitespace
	 * caption, loaded in the constructor.
	 */
	public String nullValueText, blankValueText;
	
	/**
	 * Matches any caption holding at least one non-whitespace character; captions that fail it are
	 * shown as blankValueText.
	 */
	public static final Pattern nonBlankPattern = Pattern.compile(".*\\S.*");
	
	/** Maximum number of members listed in a filter summary */
	private static final int maxListedMembers = 50;

	/**
	 * Logger under the RolapUtil category, so report timings from logReportDebug appear with that
	 * category's debug output.
	 */
	private static Logger logger = Logger.getLogger(RolapUtil.class);

	public static final String testLogDir = "target/it-output/testlog/";

	/**
	 * Lazily filled and cached by getSeriesColors.
	 */
	private Color[] seriesColors;
	/**
	 * Prefix of boolean properties hiding single entries of the About block; getAboutReportEntries
	 * appends suffixes such as ".name" or ".cube".
	 */
	static final String hideAboutReportKey = "renderer.metadata.hide.aboutThisReport";
	static final String hideFilterSummaryKey = "renderer.metadata.hide.filterSummary";
	static final String hideFieldsUsedKey = "renderer.metadata.hide.fieldsUsed";

	/**
	 * Keys and values of the style and colour overrides that getCellColor looks up in
	 * formatOverrides.
	 */
	public static String styleKey = "style", colorKey = "color", greenValue = "green", redValue = "red", yellowValue = "yellow";
	
	/**
	 * Created on first use by getColorFormatter.
	 */
	CellStyleFormatter colorFormatter;
	/** True if only one aggregation is used */
	private boolean singleAggregation = true;

	/** Hold the latest format overrides, parsed from a cell format string */
	protected Map<String, String> formatOverrides = new HashMap<String, String>();
	/**
	 * Field order matters: reportDef, helpGenerator and localization must be set before the
	 * caption texts are loaded and the attributes are indexed. The measures loop afterwards reads
	 * reportDef without a null check.
	 */
	public CellRenderer(ReportGrid grid, AnalysisAreaManager areaManager) {
		this.grid = grid;
		this.reportDef = grid.getRequest();
		this.areaManager = areaManager;
		this.helpGenerator = areaManager.getHelpGenerator(grid.getContext());
		
		this.appContext = areaManager.getCVAppContext();
		this.localization = areaManager.getLocalizationService();
		
		// Depends on localization, which is assigned on the line above.
		nullValueText = localization.getString("attributeNullValue"); 
		blankValueText = localization.getString("attributeBlankValue"); 

		if (reportDef != null) {
			for (Attribute a : reportDef.getColumnAttributeList()) {
				attributesByFormula.put(a.getFormula(), a);
			}
			for (Attribute a : reportDef.getRowAttributeList()) {
				attributesByFormula.put(a.getFormula(), a);
			}
		}

		//test for single aggregations
		Set<AggTypeEnum> aggs = EnumSet.noneOf(AggTypeEnum.class);
		
		// aggs collects across all measures, so "single" means the whole report shows at most one
		// kind. Example: measure A shows only SUM and measure B shows only AVG; after B the set
		// holds two kinds, the flag becomes false and the loop stops. Measures showing no
		// aggregates leave the flag true.
		for (Measure m : reportDef.getMeasures()) {
			if (m.isShowAggregate()) {
				aggs.add(AggTypeEnum.AGG);
			}
			if (m.isShowAverage()) {
				aggs.add(AggTypeEnum.AVG);
			}
			if (m.isShowCount()) {
				aggs.add(AggTypeEnum.CNT);
			}
			if (m.isShowMax()) {
				aggs.add(AggTypeEnum.MAX);
			}
			if (m.isShowMin()) {
				aggs.add(AggTypeEnum.MIN);
			}
			if (m.isShowSum()) {
				aggs.add(AggTypeEnum.SUM);
			}
			if (aggs.size() > 1) {
				singleAggregation = false;
				break;
			}
		}
	}
	
	public String getNanDisplay() {
		return CVBaseAppContext.getInstance().getProperty("renderer.infinite.nan.value.display");
	}

	/**  Generate a measure column label including any aggregation qualifier.
	 */
	public String getMeasureLabel(Member aggMember) {
		// The aggregation member's unique name selects the report measure; when none is found, the
		// localized "measureNoNumber" text is returned.
		Measure measure = grid.getMeasure(aggMember.getUniqueName());
		if (measure == null) {
			return localization.getString("measureNoNumber"); 
		} else {
			return getMeasureName(measure);
		}
	}

	/** Generate a row label of the provided ReportLevel, for each of the streams of the level,
	 * or for the measure column. */
	public String getMemberLabel(QueryResultInfo hd, int levelIndex, List<ReportLevel> rowLevels) {
		// rl is read only to detect the measures level; later lookups use rowLevels and
		// hd.getMembers() by the same index, which the assertion below expects to have equal
		// length.
		ReportLevel rl = rowLevels.get(levelIndex);
		
		// special case of measure column, return now
		if (rl.getHierarchy().isMeasures()) {
			// On the measures level, the member at that index is the measure member itself.
			return getMeasureLabel(hd.getMembers()[levelIndex]);
		}

		// for most rows, return the label for the member, based on the next non-null member. If we get to the end
		// and there are none, then return a special literal for GRAND_TOTALs 
		Member member = null;
		// The label comes from the first non-null member at or after levelIndex. Example: members
		// [null, East, Boston], levelIndex 0, gives East.
		for (int i = levelIndex; i < hd.getMembers().length; ++i) {
			if (hd.getMembers()[i] != null) {
				member = hd.getMembers()[i];
				break;
			}
		}
		
		assert rowLevels.size() == hd.getMembers().length;

		// No member to show and not a grand total, so the caller gets null.
		if (member == null && hd.isAggregateOnly() == false) {
			return null;		// non-grand total, but all members are null
		}
		
		// Summary rows read "<caption or Grand> <aggregation word>", with an optional "for all
		// <lower levels>" tail.
		if (hd.hasAggType()) {
			StringBuilder txt = new StringBuilder();
			if (!hd.isAggregateOnly()) {
				txt.append(getMemberCaption(member));
			} else {
				txt.append(localization.getString("RendererGrand")); 
			}
			txt.append(" "); 

			// With one aggregation kind in the report, AGG and SUM rows use the generic total text
			// instead of the aggregation's own resource key.
			if (singleAggregation && (hd.getAggType() == AggTypeEnum.AGG || hd.getAggType() == AggTypeEnum.SUM)) {
				txt.append(localization.getString("dlgNumberSubtotalTotal")); 
			} else {
				txt.append(localization.getString(hd.getAggType().resourceKey));
			}

			// Detailed summaries name the levels they span. A subtotal starts one level down; a
			// grand total has no member at levelIndex, so it starts there. Example: levels
			// [Region, City, Measures], levelIndex 0, subtotal: City is listed, and the scan stops
			// at Measures.
			if (hd.isDetailed()) {
				txt.append(" ").append(localization.getString("RendererGrandForAll")).append(" "); 

				boolean isFirstTime = true;
				int start = levelIndex + 1;
				if (hd.isAggregateOnly()) {
					start = levelIndex;
				}
				
				for (int i = start; i < hd.getMembers().length; ++i) {
					ReportLevel rlLower = rowLevels.get(i);
					if (rlLower.getHierarchy().isMeasures()) {
						break;
					}
					if (isFirstTime == false) {
						txt.append(", "); 
					}
					txt.append(getAttributeLabel(rlLower.getName(), false));
					isFirstTime = false;
				}
			}

			return txt.toString();
		} else {
			String txt = getMemberCaption(member);

			// Parent-child levels are indented by two spaces per ancestor beyond the first, so a
			// root member or a direct child of the root gets none, and a grandchild of the root
			// gets "  ". Instances of ReportJsonGenerator get the plain caption.
			if (areaManager.isParentChild(grid.getContext(), reportDef.getCube(), rowLevels.get(levelIndex).getName()) && !(this instanceof ReportJsonGenerator)) {
				StringBuilder sb = new StringBuilder();
				Member parent = member.getParentMember();
				if (parent != null) {
					parent = parent.getParentMember();
				}
				while (parent != null) {
					sb.append("  "); 
					parent = parent.getParentMember();
				}
				sb.append(txt);
				txt = sb.toString();
			}
			return txt;
		}
	}

	/** True if this is a total/subtotal cell that is not supported and has to be suppressed.
	 */
	public boolean isSuppressedCell(QueryResultInfo qrowHeader, QueryResultInfo qcolHeader) {
		// Only total and subtotal cells are candidates; detail cells are never suppressed.
		if (!isSummaryCell(qrowHeader, qcolHeader)) {
			return false;
		}

		// The row header's aggregation type takes precedence; the column header supplies it when
		// the row is not a summary.
		AggTypeEnum aggType = qrowHeader.getAggType();
		if (aggType == null) {
			aggType = qcolHeader.getAggType();
		}
		assert aggType != null;

		// If aggregate is not enabled on the report, suppress AGG as well
		Member measureMember = qrowHeader.getMeasure();
		// Without a measure member or a matching report measure, nothing can be checked, so the
		// cell is kept.
		if (measureMember == null) {
			return false;
		}
		
		Measure m = grid.getMeasure(measureMember.getUniqueName());
		if (m == null) {
			return false;
		}
		
		// Suppressed when the measure does not enable this aggregation kind. Example: a SUM row
		// for a measure with showSum false returns true.
		switch(aggType) {
			case SUM:
				if (m.isShowSum() == false) return true;
				break;
			case AVG:
				if (m.isShowAverage() == false) return true;
				break;
			case MAX:
				if (m.isShowMax() == false) return true;
				break;
			case MIN:
				if (m.isShowMin() == false) return true;			
				break;
			case CNT:
				if (m.isShowCount() == false) return true;			
				break;
			case AGG:
				if (m.isShowAggregate() == false) return true;			
				break;
		}
		
		// Which axes carry totals is passed on so ReportUtil can decide whether this measure
		// supports totals in that combination.
		boolean showRowTotals = false;
		boolean showColTotals = false;

		if (qcolHeader != null) {
			if (qcolHeader.hasAggType()) {
				showColTotals = true;
			}
		}
		if (qrowHeader != null) {
			if (qrowHeader.hasAggType()) {
				showRowTotals = true;
			}
		}

		if (!ReportUtil.isTotalSupported(reportDef, m, showColTotals, showRowTotals)) 
			return true;
		
		return false;
	}

	/** Write attributes definining the number of rows and columns in the table. */
	public void writeGridAttributes(Writer writer) throws IOException {
		// Appends attributes with a leading space and single quotes, for example " columnCount='5'
		// rowCount='12'"; the row count is the grid's effective count.
		writer.append(" columnCount='")
			  .append(Integer.toString(grid.getColumnCount()))
			  .append("'");		  
		writer.append(" rowCount='")
			  .append(Integer.toString(grid.getEffectiveRowCount()))
			  .append("'");		  
	}

	/**
	 * Label lookup order: the report's own label for the attribute (skipped when useDefaultCaption
	 * is true), then the help display label for the cube, then the base token of the formula.
	 */
	public String getAttributeLabel(String attrFormula, boolean useDefaultCaption) {
		Attribute attribute = attributesByFormula.get(attrFormula);
		if (!useDefaultCaption && attribute != null) {
			String name = ReportDefinition.getAttributeLabel(attribute, "");
			if (name != null) {
				return name;
			}
		}
		AttributeHelp attributeHelp = helpGenerator.getAttributeHelp(reportDef.getCube(), attrFormula);
		if (attributeHelp != null) {
			return attributeHelp.getPresentationFieldHelp().getDisplayLabel();
		} else {
			return MDXParseUtil.getBaseToken(attrFormula);	
		}
	}

	/** Get the displayed label of a measure, or calculated measure
	 * given its formula. If it is an aggregated measure, add this prefix as well. */
	public String getMeasureLabelForFormula(String formula) {
		// The first measure whose formula or id equals the argument wins.
		for (Measure m : reportDef.getMeasures())  {
			if (formula.equals(m.getFormula()) ||
				formula.equals(m.getId())) {
				return getMeasureName(m);
			}			
		}
		
		// last ditch attempt, try to guess on basis of formula
		Measure m = new Measure();
		m.setFormula(formula);
		return getMeasureName(m);
	}

	/** Generate a human readable measure name based on formula, and the optional 'measureTypeEnum' prefix.
	 */
	public String getMeasureName(Measure measure) {
		String name = null;

		// A label set in the report is returned as is, with no measure-type prefix.
		name = ReportDefinition.getMeasureLabel(measure, "");
		if (name == null) {
			// name not found: either a calc measure or else not overridden
			if (measure.getFormula() != null) {
				// Base token first, replaced by the help display label when the cube has help for
				// this formula.
				name = MDXParseUtil.getBaseToken(measure.getFormula());
				
				MeasureHelp measureHelp = helpGenerator.getMeasureHelp(reportDef.getCube(), measure.getFormula());
				if (measureHelp != null) 
					name = measureHelp.getPresentationFieldHelp().getDisplayLabel();
			} else {
				// Without a formula the measure id is the name.
				name = measure.getId();
			}

			MeasureTypeEnum measureType = measure.getMeasureTypeEnum();
			// Derived measures (for example rank or running sum) get the type's display string
			// prepended directly, with no separator added here.
			if (measureType != MeasureTypeEnum.VALUE && measureType != MeasureTypeEnum.EXPRESSION) {
				StringBuilder registryDisplayName = new StringBuilder();
				registryDisplayName.append(MDXConstants.measureTypeEnumToString(measureType));
				registryDisplayName.append(name);

				name = registryDisplayName.toString();
			}
		}
		return name;
	}

	/** Returns the help label if the measure is a base measure, otherwise the null value text.
	 */
	public String getMeasureDisplayLabel(Measure measure) {
		String name = null;

		MeasureTypeEnum mte = measure.getMeasureTypeEnum();
		// Only plain VALUE measures have a help label; any other type, expression measures
		// included, returns nullValueText.
		if (mte != MeasureTypeEnum.VALUE) {
			name = nullValueText;
		} else {
			String formula = measure.getFormula();
			MDXParseUtil.getBaseToken(formula);
			
			MeasureHelp measureHelp = helpGenerator.getMeasureHelp(reportDef.getCube(), formula); //$NON-NLS-1$
			if (measureHelp != null) 
				name = measureHelp.getPresentationFieldHelp().getDisplayLabel();
			else 
				name = nullValueText;
		}
		return name;
	}

	/**
	 * Builds a sentence per measure type; any type not in the switch throws IllegalStateException.
	 */
	public String getMeasureDescription(Measure measure)  {
		MeasureTypeEnum mte = measure.getMeasureTypeEnum();
		switch(mte) {
			case VALUE:
				{
				MeasureHelp measureHelp = helpGenerator.getMeasureHelp(reportDef.getCube(), measure.getFormula()); //$NON-NLS-1$

				if (measureHelp != null) 
					return measureHelp.getPresentationFieldHelp().getDisplayDescription();
				else 
					return nullValueText;
				}
				
			case EXPRESSION: 
				{
					// Each measure reference found by either parser is replaced, by plain text
					// replacement of every occurrence, with that measure's display label, and the
					// result goes into the "RendererCalculatedBasedOn" text.
					String expr = measure.getExpression();
					List<String> measureParts = MDXParseUtil.parseExpressionForMeasures(measure.getExpression());
					measureParts.addAll(MDXParseUtil.parseExpressionForMeasureReferences(measure.getExpression()));
					for (String part : measureParts) {
						expr = expr.replace(part, getMeasureLabelForFormula(part));
					}
					return localization.getString("RendererCalculatedBasedOn", expr); //$NON-NLS-1$
				}

			case PCTOF:
			case RSUM:
			case PCTRSUM:
			case RANK:
			{
				StringBuilder sb = new StringBuilder();

				// The sentence is built from fixed English text, the lowercased type name and the
				// measure label appended right after it, then the across clause.
				sb.append("This number is a ").append(MDXConstants.measureTypeEnumToString(mte).toLowerCase()); 
				sb.append(getMeasureLabelForFormula(measure.getFormula())).append(" "); 

				SummaryFacet sf = measure.getSummaryFacet();
				SummaryAcrossEnum direction = sf.getSummaryAcrossEnum();

				sb.append(getSummaryAcrossText(direction, mte));
				// For LABEL summaries the across text carries a "${0}" placeholder, replaced by
				// the break attribute's label; a period ends the sentence in both branches.
				if (direction == SummaryAcrossEnum.LABEL && sf.getBreakAttributeFormula() != null) {
					return sb.toString().replace("${0}", getAttributeLabel(sf.getBreakAttributeFormula(), false)) + "."; //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					return sb.toString() + "."; 
				}
			}

			case TREND:
			{
				StringBuilder sb = new StringBuilder();

				TrendFacet tf = measure.getTrendFacet();
				// Arguments in order: measure label, lowercased trend type, amount, trend
				// attribute label, lowercased direction.
				sb.append(localization.getString("RendererTrendShowing", 
						getMeasureLabelForFormula(measure.getFormula()),
						getTrendTypeText(tf.getTrendTypeEnum()).toLowerCase(),
						tf.getAmount(),
						getAttributeLabel(tf.getTrendAttributeFormula(), false),
						getTrendDirectionText(tf.getTrendDirectionEnum()).toLowerCase()));

				return sb.toString();
			}
			default:
				throw new IllegalStateException("Unknown measure type: " + mte); //$NON-NLS-1$
		}
	}

	/** Get the summaryAcross clause of a LABEL summary function. */
	public String getSummaryAcrossText(SummaryAcrossEnum summaryAcross, MeasureTypeEnum mte) {
		// Picks the across clause by measure type and direction; combinations not listed, such as
		// RSUM with GRAND or any other measure type, return null.
		String res = null;

		if (mte == MeasureTypeEnum.PCTOF) {
			if (summaryAcross == SummaryAcrossEnum.COLS ) {
				res = localization.getString("RendererAcrossRowFields"); 
			} else if (summaryAcross == SummaryAcrossEnum.ROWS) {
				res = localization.getString("RendererAcrossColFields"); 
			} else if (summaryAcross == SummaryAcrossEnum.GRAND) {
				res = localization.getString("RendererAcrossBothRowCol"); 
			} else if (summaryAcross == SummaryAcrossEnum.LABEL) {
				res = localization.getString("RendererWithinEach"); 
			}
		} else if (mte == MeasureTypeEnum.RSUM) {
			if (summaryAcross == SummaryAcrossEnum.COLS ) {
				res = localization.getString("RendererAcrossAllRows"); 
			} else if (summaryAcross == SummaryAcrossEnum.ROWS) {
				res = localization.getString("RendererAcrossAllCols"); 
			} else if (summaryAcross == SummaryAcrossEnum.LABEL) {
				res = localization.getString("RendererBreakBy"); 
			}
		} else if (mte == MeasureTypeEnum.PCTRSUM) {
			if (summaryAcross == SummaryAcrossEnum.COLS ) {
				res = localization.getString("RendererAcrossAllRows"); 
			} else if (summaryAcross == SummaryAcrossEnum.ROWS) {
				res = localization.getString("RendererAcrossAllCols"); 
			} else if (summaryAcross == SummaryAcrossEnum.LABEL) {
				res = localization.getString("RendererBreakBy"); 
			}
		} else if (mte == MeasureTypeEnum.RANK) {
			if (summaryAcross == SummaryAcrossEnum.COLS ) {
				res = localization.getString("RendererRankAcrossCol"); 
			} else if (summaryAcross == SummaryAcrossEnum.ROWS) {
				res = localization.getString("RendererRankAcrossRows"); 
			} else if (summaryAcross == SummaryAcrossEnum.LABEL) {
				res = localization.getString("RendererWithinEach"); 
			}
		}

		return res;
	}

	public String getTrendDirectionText(TrendDirectionEnum dir) {
		// LAG maps to the "back" text, LEAD to "ahead"; any other value throws.
		switch(dir) {
			case LAG:
				return localization.getString("RendererTrendBack"); 
			case LEAD:
				return localization.getString("RendererTrendAhead"); 
			default:
				throw new IllegalStateException("Unknown driection type: " + dir); //$NON-NLS-1$
		}
	}

	/** Return a display string for a trend type. */
	public String getTrendTypeText(TrendTypeEnum type) {
		String res = null;

		// Maps each of the five trend types to its dialog text; any other value throws.
		switch(type) {
			case VALUE:
				res = localization.getString("dlgTrendNumberValue"); 
				break;
			case DIFFERENCE:
				res = localization.getString("dlgTrendNumberDelta"); 
				break;
			case PCT_CHANGE:
				res = localization.getString("dlgTrendNumberPct"); 
				break;
			case MOVING_SUM:
				res = localization.getString("dlgTrendNumberMovingSum"); 
				break;
			case MOVING_AVG:
				res = localization.getString("dlgTrendNumberMovingAvg"); 
				break;
			default:
				throw new IllegalStateException("Unknown trend type: " + type); //$NON-NLS-1$
		}
		return res;
	}

	/**
	 * Label and value pair used for the rows of the "About this report" block.
	 */
	public static class LabelValue {

		public LabelValue(String label, String value) {
			this.label = label;
			this.value = value;
		}
		public String label;
		public String value;
		
	}

	public String formatDate(Date d) {
		// A null date shows the null value text.
		if (d == null) {
			return nullValueText;
		}
		// The cutoff is February 2, 1970 in the default time zone, at the current time of day,
		// since only the date fields are set; earlier dates also show the null value text.
		Calendar jan2 = Calendar.getInstance();
		jan2.set(1970, Calendar.FEBRUARY, 2);
		if (d.before(jan2.getTime())) {
			return nullValueText;
		} else { 
			// Medium date and medium time in the JVM's default locale.
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(d);
		}
	}
	
	/** Generate the metadata block displayed in the "About this report" popup.
	 */
	public List<LabelValue> getAboutReportEntries() {
		List<LabelValue> rf = new ArrayList<LabelValue>();

		// Each entry is shown unless its hideAboutReportKey property is true (default false); the
		// entry order is fixed: name, description, creator, location, created on, cube.
		if (!CVBaseAppContext.getInstance().getBooleanProperty(hideAboutReportKey + ".name", false)) { //$NON-NLS-1$
			rf.add(new LabelValue(localization.getString("RendererReportName"), reportDef.getReportName())); //$NON-NLS-1$
		}
		if (!CVBaseAppContext.getInstance().getBooleanProperty(hideAboutReportKey + ".description", false)) { //$NON-NLS-1$
			String desc = "";
			// A null or empty description shows the "RendererNoDescription" text.
			if (reportDef.getDescription() == null || reportDef.getDescription().length() == 0){
				desc = localization.getString("RendererNoDescription");
			}
			else {
				desc = reportDef.getDescription();
			}
			rf.add(new LabelValue(localization.getString("RendererDescription"), desc)); //$NON-NLS-1$
		}
		if (!CVBaseAppContext.getInstance().getBooleanProperty(hideAboutReportKey + ".creator", false)) { //$NON-NLS-1$
			rf.add(new LabelValue(localization.getString("RendererCreator"), getCreatorName())); //$NON-NLS-1$
		}
		if (!CVBaseAppContext.getInstance().getBooleanProperty(hideAboutReportKey + ".location", false)) { //$NON-NLS-1$
			// strip the leading forward slash if it exists.
			String loc = (reportDef.getFolder() != null && reportDef.getFolder().startsWith("/")) ? reportDef.getFolder().substring(1) : reportDef.getFolder(); //$NON-NLS-1$
			rf.add(new LabelValue(localization.getString("RendererLocation"), loc)); //$NON-NLS-1$
		}
		if (!CVBaseAppContext.getInstance().getBooleanProperty(hideAboutReportKey + ".createdOn", false)) { //$NON-NLS-1$
			// The created-on entry shows the current time when the entries are built.
			String date = formatDate(Calendar.getInstance().getTime());
			rf.add(new LabelValue(localization.getString("RendererCreatedOn"), date)); //$NON-NLS-1$
		}
		if (!CVBaseAppContext.getInstance().getBooleanProperty(hideAboutReportKey + ".cube", false)) { //$NON-NLS-1$
			rf.add(new LabelValue(localization.getString("RendererCube"), reportDef.getCube())); //$NON-NLS-1$
		}
		return rf;
	}

	/** Generate a filter summary description for each of the filter entitites in the report.
	 */
	
	public List<String> getFilterSummary() {
		// Collects predicates per attribute, sorts and groups them by ordinal into one line per
		// group, then adds condition and top/bottom lines; the result is never empty.
		List<String> filterStrings = new LinkedList<String>();
		
		// Accumulate predicates, so that we can group clauses related to the same attribute.
		Map<String, List<Predicate>> allPredicates = new LinkedHashMap<String, List<Predicate>>();
		Filter topBottom = null;
		List<Filter> filterList = reportDef.getFilterList();
		for (Filter f : filterList) {
			Conditions cc = f.getConditions();
			// Only one filter's conditions and top/bottom clause are summarized: the last filter
			// in the list that has either.
			if (f.getTopBottom() != null || (cc != null && cc.getCondition().size() > 0)) {
				topBottom = f;
			}

			Predicates pc = f.getPredicates();
			if (pc != null ) {
				// Predicates of filters with the same formula are merged; the LinkedHashMap keeps
				// first-seen attribute order, and the copy means the sort below never reorders the
				// report definition's own lists.
				if (allPredicates.containsKey(f.getFormula())) {
					allPredicates.get(f.getFormula()).addAll(pc.getPredicate());
				} else {
					allPredicates.put(f.getFormula(), new ArrayList<Predicate>(pc.getPredicate()));
				}
			}
		}

		for (String attributeFormula : allPredicates.keySet()) {
			List<Predicate> predicates = allPredicates.get(attributeFormula);
			
			// sort by ordinal and operator, then group by ordinal
			Collections.sort(predicates, new PredicateComparator());
			
			// Groups sorted predicates by ordinal; BigInteger keys with equal values fall into the
			// same group.
			Map<BigInteger, List<Predicate>> groupedPredicates = new LinkedHashMap<BigInteger, List<Predicate>>();
			for (Predicate pred : predicates) {
				if (groupedPredicates.containsKey(pred.getOrdinal())) {
					groupedPredicates.get(pred.getOrdinal()).add(pred);
				} else {
					List<Predicate> groupedList = new LinkedList<Predicate>();
					groupedList.add(pred);
					groupedPredicates.put(pred.getOrdinal(), groupedList);
				}
			}

			// groupedPredicates is a map grouping clauses that are related to the same attribute and that have the same ordinality
			for (BigInteger ordinal : groupedPredicates.keySet()) {
				List<Predicate> predicateList = groupedPredicates.get(ordinal);
				// The group's kind is decided by its first predicate after sorting. A regular
				// predicate must be alone in its group, otherwise IllegalStateException is thrown.
				if (!isSpecialPredicate(predicateList.get(0))) {
					// Regular type of predicate, expected to be the only one in its group
					if (predicateList.size() > 1) {
						throw new IllegalStateException();
					}
					// Gives "<attribute label> <summary>", where joinWithAnd turns the last ", "
					// of the summary into the localized "and".
					filterStrings.add(getAttributeLabel(attributeFormula, false) + " " + joinWithAnd(getPredicateSummary(attributeFormula, predicateList.get(0)))); //$NON-NLS-1$
					
				} else {
					// Special predicates of the group are listed together
					StringBuilder sb = new StringBuilder();
					for (Predicate pred : predicateList) {
						if (sb.length() > 0) sb.append(", "); //$NON-NLS-1$
						sb.append(getPredicateSummary(attributeFormula, pred));
					}
					// Relative and time predicates of one group are joined with commas and wrapped
					// together in the "FilterSummEQUAL" text.
					filterStrings.add(getAttributeLabel(attributeFormula, false) + " " +  //$NON-NLS-1$
							      localization.getString("FilterSummEQUAL", joinWithAnd(sb.toString()).trim())); //$NON-NLS-1$
				}
			}
		}
		
		// Condition lines come before the top/bottom line.
		if (topBottom != null) {
			Conditions cc = topBottom.getConditions();
			if (cc != null) {
				for (Condition c : cc.getCondition()) {
					filterStrings.add(getConditionSummary(topBottom, c));
				}
			}
			TopBottom topClause = topBottom.getTopBottom();
			if (topClause != null) {
				String metricLabel = getMeasureLabelForFormula(topClause.getFormula());
				String attrLabel = getAttributeLabel(topBottom.getFormula(), false);
				switch(topClause.getType()) {
				case TOP:
					filterStrings.add(localization.getString("FilterSummMetricTOP", metricLabel, attrLabel, topClause.getCount().toString())); //$NON-NLS-1$
					break;
				case BOTTOM:
					filterStrings.add(localization.getString("FilterSummMetricBOTTOM", metricLabel, attrLabel, topClause.getCount().toString())); //$NON-NLS-1$
					break;
				default:
					filterStrings.add("ERROR: unrecognized topBottom type"); //$NON-NLS-1$
				}
			}
		}

		// With no filters at all, a single "filterTitleNone" line is returned.
		if (filterStrings.size() == 0) {
			filterStrings.add(localization.getString("filterTitleNone")); //$NON-NLS-1$
		}

		return filterStrings;
	}

	/**
	 * Replaces only the last ", ". Example: "A, B, C" has it at index 4, giving "A, B" + " " +
	 * and-text + " C", that is "A, B and C" when the and-text is "and"; the space after the comma
	 * is kept by substring(idx+1).
	 */
	private String joinWithAnd(String filter) {
		int idx = filter.lastIndexOf(", ");
		if (idx == -1) {
			return filter;
		}
		
		return filter.substring(0, idx) + " " + localization.getString("dlgAttributeFilterAnd") + filter.substring(idx+1);
	}
	
	/**
	 * Operands are cut to whole numbers by longValue, so 12.9 is shown as "12"; IS_NOT_EMPTY uses
	 * no operand, and operators outside the switch yield an error text.
	 */
	private String getConditionSummary(Filter topBottom, Condition cc) {
		String metricLabel = getMeasureLabelForFormula(cc.getFormula());
		Double 	op1 = cc.getOp1(), 
				op2 = cc.getOp2();
		Long 	opLong1 = null, 
				opLong2 = null;
		
		if (op1 != null) opLong1 = op1.longValue();
		if (op2 != null) opLong2 = op2.longValue();
		
		String attrLabel = getAttributeLabel(topBottom.getFormula(), false);

		switch (cc.getOperator()) {
		case BETWEEN:
			return localization.getString("FilterSummMetricBETWEEN", metricLabel, attrLabel, opLong1.toString(), opLong2.toString()); //$NON-NLS-1$
		case EQUAL:
			return localization.getString("FilterSummMetricEQUAL", metricLabel, attrLabel, opLong1.toString()); //$NON-NLS-1$
		case GREATER_THAN:
			return localization.getString("FilterSummMetricGREATER_THAN", metricLabel, attrLabel, opLong1.toString()); //$NON-NLS-1$
		case GREATER_THAN_EQUAL:
			return localization.getString("FilterSummMetricGREATER_THAN_EQUAL", metricLabel, attrLabel, opLong1.toString()); //$NON-NLS-1$
		case IS_NOT_EMPTY:
			return localization.getString("FilterSummMetricIS_NOT_EMPTY", metricLabel, attrLabel); //$NON-NLS-1$
		case LESS_THAN:
			return localization.getString("FilterSummMetricLESS_THAN", metricLabel, attrLabel, opLong1.toString()); //$NON-NLS-1$
		case LESS_THAN_EQUAL:
			return localization.getString("FilterSummMetricLESS_THAN_EQUAL", metricLabel, attrLabel, opLong1.toString()); //$NON-NLS-1$
		case NOT_EQUAL:
			return localization.getString("FilterSummMetricNOT_EQUAL", metricLabel, attrLabel, opLong1.toString()); //$NON-NLS-1$
		}

		return "ERROR: Unrecognized metric operator"; //$NON-NLS-1$
	}

	/**
	 * Time-relative operators are special, as is EQUAL whose first member has no formula, which
	 * marks a relative member.
	 */
	private boolean isSpecialPredicate(Predicate pred) {
		PredicateOperatorEnum opType = pred.getOperatorEnum();
		switch(opType) {
		case TIME_AGO:
		case TIME_AHEAD:
		case TIME_RANGE_NEXT:
		case TIME_RANGE_PREV:
		case TIME_YAGO:
			return true;	
		case EQUAL:
			if (pred.getMember().size() > 0 && pred.getMember().get(0).getFormula() == null) {
				return true;
			}
			// no break - look at next case down
		default:
			return false;
		}
	}
	
	/**
	 * Construct a descriptive substitution for a predicate clause, for example "is between Jan 1999 and Jun 1999".
	 */
	private String getPredicateSummary(String formula, Predicate pred) {
		// Builds the phrase that follows the attribute label, for example "is between Jan 1999 and
		// Jun 1999".
		PredicateOperatorEnum oper = pred.getOperatorEnum();
		List<com.calrodor.analyzer.schema.report.Member> members = pred.getMember();

		switch(oper) {
		case EQUAL:
		case NOT_EQUAL:
			// An empty member list reads as the "FilterSummNone" text.
			if (members.size() == 0) {
				return localization.getString("FilterSummNone"); 
			}
			StringBuilder sb = new StringBuilder();
			String memberList = null;
			int memberCount = members.size();

			// At most maxListedMembers (50) members are written. A member without a formula is
			// relative: position -1, 0 or 1 reads as previous, current or next, with date wording
			// for TIME_DATE attributes; any other position throws.
			for (int i = 0; i < memberCount && i < maxListedMembers; ++i) {
				com.calrodor.analyzer.schema.report.Member member = members.get(i);

				if (member.getFormula() == null ) {
						AttributeHelp attributeHelp = helpGenerator.getAttributeHelp(reportDef.getCube(), formula);
						boolean isTimeDate = (attributeHelp != null && attributeHelp.getType() == AttributeTypeEnum.TIME_DATE);

						switch(member.getPos().intValue()) {
							case -1: 
								if (sb.length() > 0) sb.append(", ");
								if (isTimeDate) {
									sb.append((localization.getString("FilterSummDATE_PREVIOUS")));
								} else {
									sb.append(localization.getString("FilterSummTIME_PREVIOUS", getAttributeLabel(formula, false)));
								}
								break;
							case 0:
								if (sb.length() > 0) sb.append(", ");
								if (isTimeDate) {
									sb.append((localization.getString("FilterSummDATE_CURRENT")));
								} else {
									sb.append(localization.getString("FilterSummTIME_CURRENT", getAttributeLabel(formula, false)));
								}
								break;
							case 1:
								if (sb.length() > 0) sb.append(", ");
								if (isTimeDate) {
									sb.append((localization.getString("FilterSummDATE_NEXT")));
								} else {
									sb.append(localization.getString("FilterSummTIME_NEXT", getAttributeLabel(formula, false)));
								}
								break;
							default:
								throw new RuntimeException("No This type of Predicate Position : " + member.getPos().intValue());
						}
					
				} else {
					// The separator depends on the index, not on whether text was already written.
					sb.append((i>0 ? ", " : "") + getMemberCaption(members.get(i)));
				}
			}
			// Example: 120 members gives the "FilterSummDetailed" text with "120", "50" and the
			// first 50 captions.
			if (memberCount > maxListedMembers) {
				memberList = sb.toString();
				sb = new StringBuilder(localization.getString("FilterSummDetailed", Integer.toString(memberCount), Integer.toString(maxListedMembers), memberList));
			}
			String memberSetLabel = sb.toString();
			// Relative EQUAL predicates return the bare list, because getFilterSummary wraps the
			// group in "FilterSummEQUAL" itself.
			if (isSpecialPredicate(pred)) {
				return memberSetLabel;
			}
			if (oper == PredicateOperatorEnum.NOT_EQUAL) {
				return localization.getString("FilterSummNOT_EQUAL", memberSetLabel); 
			} else {
				return localization.getString("FilterSummEQUAL", memberSetLabel); 
			}
		case CONTAIN:
		case NOT_CONTAIN:

			// The contains strings are joined with ", " as they are, with no caption lookup.
			List<String> containedStrings = pred.getContainsExpression();
			
			if (containedStrings.size() == 0) {
				return localization.getString("FilterSummNone"); 
			}
			
			sb = new StringBuilder();
			int length = containedStrings.size();
			
			for (int i = 0; i < length; ++i) {
				sb.append(i>0 ? ", " : "").append((containedStrings.get(i)));
			}
			memberSetLabel = sb.toString();
			if (oper == PredicateOperatorEnum.CONTAIN) {
				return localization.getString("FilterSummCONTAIN", memberSetLabel); 
			} else {
				return localization.getString("FilterSummNOT_CONTAIN", memberSetLabel); 
			}
		case BETWEEN:
			// BETWEEN expects at least two members; BEFORE and AFTER use only the first.
			return localization.getString("FilterSummBETWEEN", getMemberCaption(members.get(0)), getMemberCaption(members.get(1)));  //$NON-NLS-2$ //$NON-NLS-1$
		case BEFORE:
			return localization.getString("FilterSummBEFORE", getMemberCaption(members.get(0))); 
		case AFTER:
			return localization.getString("FilterSummAFTER", getMemberCaption(members.get(0))); 
		case TIME_AGO:
			// Time-relative operators use the first member's position as the count shown in the
			// text.
			return localization.getString("FilterSummTIME_AGO", members.get(0).getPos().toString(), getAttributeLabel(formula, false));
		case TIME_AHEAD:
			return localization.getString("FilterSummTIME_AHEAD", members.get(0).getPos().toString(), getAttributeLabel(formula, false));
		case TIME_RANGE_PREV:
			return localization.getString("FilterSummTIME_RANGE_PREV", members.get(0).getPos().toString(), getAttributeLabel(formula, false));
		case TIME_RANGE_NEXT:
			return localization.getString("FilterSummTIME_RANGE_NEXT", members.get(0).getPos().toString(), getAttributeLabel(formula, false));
		case TIME_YAGO:
			return localization.getString("FilterSummTIME_YAGO", getAttributeLabel(formula, false));
		case NULL:
			return localization.getString("filterSummNULL");
		case NOT_NULL:
			return localization.getString("filterSummNOT_NULL");
		case NUMERIC_BETWEEN:
			return localization.getString("FilterSummNUMERIC_BETWEEN", pred.getOp1(), pred.getOp2());
		case NUMERIC_LESS_THAN:
		case NUMERIC_LESS_THAN_EQUAL:
		case NUMERIC_GREATER_THAN_EQUAL:
		case NUMERIC_GREATER_THAN:
			
			// The resource key is built from the operator name, e.g. NUMERIC_LESS_THAN gives
			// "FilterSummNUMERIC_LESS_THAN"; an operator not handled in the switch throws.
			return localization.getString("FilterSumm"+oper.toString(), pred.getOp1());
		}
	
		throw new RuntimeException("No This type of Predicate");
	}

	/** True if the grid has two axes, no column attributes and no measures */
	boolean isSimpleGrid() {
		// True when the grid has two axes, the report has no column attributes and grid.isEmpty()
		// holds.
		if (grid.getAxisCount() == 2 && reportDef.getColumnAttributeList().size() == 0
				&& grid.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	/** Get the number of real header rows (excluding the measure row) */
	int getHeaderCount() {
		int size = grid.getColumnHeaders().size(); 
		// An empty grid has one header fewer.
		if (grid.isEmpty()) {
			--size;
		}
		return size;
	}

	/** Get the number of real detail rows */
	int getDetailCount() {
		int count = 0;
		// Only a two-axis grid has detail rows; any other axis count gives 0.
		if (grid.getAxisCount() == 2 ) {
			count = grid.getRowHeaders().size();
		}
		return count;
	}

	/** Get the measure count */
	int getMeasureCount() {
		return reportDef.getMeasures().size();
	}
	
	/**
	 * Central cell lookup for the value, number, colour and format methods: null for an empty
	 * grid, an error cell, a null cell or a suppressed summary cell.
	 */
	protected Cell getCell(QueryResultInfo qrowHeader, QueryResultInfo qcolHeader) {
		Cell cell = null;

		if (grid.isEmpty()) {
			return null;
		}

		// With a column header the cell is addressed on both axes; otherwise only by the row's
		// axis index.
		if (qcolHeader != null) {
			cell = grid.getAxisCell(qrowHeader.getAxisIndex(), qcolHeader.getAxisIndex());
		} else {
			cell = grid.getCell(qrowHeader.getAxisIndex());
		}
		
		if (cell.isError()) {
			// Mondrian's "too many predicates" error is raised as a RequestCauseException carrying
			// the grid settings; any other error cell is treated as empty.
			if (cell.getErrorText().matches("Aggregation is not supported over a list with more than \\d+ predicates \\(see property mondrian.rolap.maxConstraints\\)")) 
			{
				throw new RequestCauseException(grid.getSettings(), new Exception(cell.getErrorText()));
			}
			return null;
		} 

		if (cell.isNull() || isSuppressedCell(qrowHeader, qcolHeader)) {
			return null;
		}
		return cell;
	}
	
	/** Get a string representation of the formatted value of the cell.
	 * The actual cellString will be wrapped in formatting markup depending on the type of renderer. */
	public String getFormattedValue(QueryResultInfo qrowHeader, QueryResultInfo qcolHeader) {
		// Cleared first so a cell without markup does not keep the previous cell's overrides.
		formatOverrides.clear();
		if (grid.isEmpty()) {
			// An empty grid shows the "measureNoNumber" text instead of the report's empty-cell
			// display.
			return localization.getString("measureNoNumber"); 
		}
		
		Cell cell = getCell(qrowHeader, qcolHeader);
		if (cell == null) {
			return grid.getRequest().getEmptyCellDisplay();
		}
		Object value = cell.getValue();
		if(value instanceof Number){
			Number ndouble = (Number) value;
			Double d = ndouble.doubleValue();
			// Infinite and NaN numbers show the configured NaN display, and their formatted value
			// is not read.
			if(d.isInfinite() || d.isNaN()) {
				return getNanDisplay();// return now because the value under use is numeric
			}
		}

		String cellString = (String) cell.getFormattedValue();
		// Markup form "|value|K=v|...". Example: "|1,234|K=v|tail" with K one of the five known
		// keys gives "1,234tail" and stores v under K; unknown parts are appended without the
		// pipe, and a repeated key keeps its last value.
		if (cellString.startsWith("|")) { //$NON-NLS-1$
			String[] parts = cellString.substring(1).split("\\|"); //$NON-NLS-1$
			cellString = parts[0];
			for (int i = 1; i < parts.length; ++i) {
				String val = null;
				if (parts[i].startsWith(PivotTableRenderer.ARROW_KEY + "=") ) { //$NON-NLS-1$
					val = parts[i].substring(PivotTableRenderer.ARROW_KEY.length() + 1);
					formatOverrides.put(PivotTableRenderer.ARROW_KEY, val);
				} else if (parts[i].startsWith(PivotTableRenderer.LINK_KEY + "=") ) { //$NON-NLS-1$
					val = parts[i].substring(PivotTableRenderer.LINK_KEY.length() + 1);
					formatOverrides.put(PivotTableRenderer.LINK_KEY, val);
				} else if (parts[i].startsWith(PivotTableRenderer.IMAGE_KEY + "=") ) { //$NON-NLS-1$
					val = parts[i].substring(PivotTableRenderer.IMAGE_KEY.length() + 1);
					formatOverrides.put(PivotTableRenderer.IMAGE_KEY, val);
				} else if (parts[i].startsWith(PivotTableRenderer.styleKey + "=") ) { //$NON-NLS-1$
					val = parts[i].substring(PivotTableRenderer.styleKey.length() + 1);
					formatOverrides.put(PivotTableRenderer.styleKey, val);
				} else if (parts[i].startsWith(PivotTableRenderer.colorKey + "=") ) { //$NON-NLS-1$
					val = parts[i].substring(PivotTableRenderer.colorKey.length() + 1);
					formatOverrides.put(PivotTableRenderer.colorKey, val);
				} else {
					cellString += parts[i];
				}
			}
		}
		return cellString;
	}

	/** Return the numeric value of a cell or null if it isn't a number. */
	public Number getNumericValue(QueryResultInfo qrowHeader, QueryResultInfo qcolHeader, boolean scalePercentages) {
		// Non-numeric values make the cast throw, which is caught and gives null.
		Cell cell = getCell(qrowHeader, qcolHeader);
		Number n;
		if (cell == null || cell.isNull()) {
			return null;
		}
		
		Object val = cell.getValue();

		try {
			n = (Number) val;
			// Scaling depends only on the formatted value ending in "%": value 0.34 formatted
			// "34%" returns 34.0; any exception in this check also gives null.
			if (scalePercentages) {
				// a value formatted as a percentage, e.g. 0.34 shown as 34%, is returned as 34
				Object ps = cell
						.getPropertyValue(Property.StandardCellProperty.FORMATTED_VALUE);
				if (((String) ps).endsWith("%")) { //$NON-NLS-1$
					n = n.doubleValue() * 100.0;
				}
			}
		} catch (Exception ignored) {
			n = null;
		}
		return n;
	}

	/**
	 * Return the numeric value of a cell or null if it isn't a number. Percentage values are scaled, so that a measure
	 * expressed in percent, real value 0.34, gets output as 34.
	 */
	public Number getNumber(QueryResultInfo qrowHeader, QueryResultInfo qcolHeader) {
		return getNumericValue(qrowHeader, qcolHeader, true);
	}

	/**
	 * Get proper caption for a row / column header member. A "#null" caption is translated to the null value text,
	 * and an empty or all space caption to the blank value text.
	 */
	public String getMemberCaption(Member member) {
		String caption = member.getCaption();
		
		// null value case
		if (caption.equals("#null")) { //$NON-NLS-1$
			return nullValueText;
		}
		
		// Normalized first, so the blank check runs on the normalized text.
		caption = TextUtil.normalizeText(caption);
		if (nonBlankPattern.matcher(caption).matches()) {
			return caption;
		} else {
			return blankValueText;
		}
	}
	/**
	 * Get proper caption for a report member. Relative members are shown by their position, and an empty or
	 * all space caption is translated to the blank value text.
	 */
	public String getMemberCaption(com.calrodor.analyzer.schema.report.Member member) {
		String caption = null;
		
		// A member without a formula is relative and is shown by its position, e.g. pos -1 gives
		// "Relatve(-1)".
		if (member.getFormula() == null) {
			return "Relatve(" + String.valueOf(member.getPos()) + ")";
		}
		caption = TextUtil.normalizeText(member.getCaption());
		if (nonBlankPattern.matcher(caption).matches()) {
			return caption;
		} else {
			return blankValueText;
		}
	}

	/** Logs the statistics of the report request at debug level.
	 */
	void logReportDebug() {
		// The timer is marked completed before it is formatted, so the text includes the full
		// request time; it goes to this class's log and, when enabled, to the RolapUtil logger.
		grid.getRequest().getRequestTimer().markCompleted();
		String txt = grid.getRequest().getRequestTimer().toString();
		Log log = LogFactory.getLog(this.getClass());
		log.debug(txt);
		if (logger.isDebugEnabled()) {
			logger.debug(txt);
		}

	}

	String getResourcePath(String name) {
		// The assertion runs only with assertions enabled; if the variable is unset, File treats
		// the null parent as absent and the name resolves against the working directory.
		assert(System.getenv("CV_RESOURCE_DIR") != null): "CV_RESOURCE_DIR environment variable must be set"; //$NON-NLS-1$
		return new File(System.getenv("CV_RESOURCE_DIR"), name).getAbsolutePath(); //$NON-NLS-1$
	}
	
	byte[] loadResource(String path) {
		// Loaded relative to this class through the application's resource loader; a missing
		// resource throws with the path in the message.
		byte[] data = CVBaseAppContext.getInstance().getResLoader().getResourceAsBytes(this.getClass(), path);
		if (data == null) {
			throw new RuntimeException("Unable to find Analyzer plugin resource file: /" + path);//$NON-NLS-1$
		}

		return data;
	}

	public Measure getMeasureForCell(QueryResultInfo qrowHeader) {
		// Null when the row header has no measure member or the grid knows no measure by its
		// unique name.
		Member measureMember = qrowHeader.getMeasure();
		if (measureMember == null) {
			return null;
		}
		Measure m = grid.getMeasure(measureMember.getUniqueName());
		return m;
	}
	
	String getCreatorName() {
		return grid.getSettings().getSession().getName();
	}
	
	/** Return the name of the last updater, or the current user's name if none is set.*/
	String getUpdatedByName() {
		// A null or blank updater falls back to the current session's name.
		String updatedBy = reportDef.getStorageAttributes().getUpdatedBy();
		if (updatedBy == null || updatedBy.trim().length() == 0) {
			updatedBy = grid.getSettings().getSession().getName();
		}
		return updatedBy;
	}

	public AttributeHelp getAttributeHelp(String attributeFormula) {
		return helpGenerator.getAttributeHelp(reportDef.getCube(), attributeFormula);
	}
	
	class NamedFlag {
		String name;
		boolean flag;
		
		public NamedFlag(String name, boolean flag) {
			super();
			this.name = name;
			this.flag = flag;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public boolean isFlag() {
			return flag;
		}
		public void setFlag(boolean flag) {
			this.flag = flag;
		}
		
	}

	/**
	 * Raw Comparator that casts both arguments to Predicate; used by getFilterSummary to sort an
	 * attribute's predicates.
	 */
	class PredicateComparator  implements Comparator {
		/**
	     * Compares predicates in this order:
	     * 1) ordinal number - lower values first
	     * 2) operator rank - lower values first
	     * @return a negative integer, zero, or a positive integer as this object
	     *	is less than, equal to, or greater than the specified object.
	     *
	     */ 		
		
		public int compareByOrdinal(Predicate p1, Predicate p2){
			int res = 0;
			// Ordinals are compared first; only on equal ordinals are operator ranks compared.
			// Example: both ordinal 2, EQUAL (rank 0) against TIME_AGO (rank 5) gives -5, so EQUAL
			// sorts first.
			int ord1 = p1.getOrdinal().intValue(), 
				ord2 = p2.getOrdinal().intValue();
			if (ord1 == ord2) {
				ord1 = getOperatorRank(p1);
				ord2 = getOperatorRank(p2);
			}
			res = ord1 - ord2;
					
			return res;
		}
		
		public int getOperatorRank(Predicate pred) {
			switch(pred.getOperatorEnum()) {
			case EQUAL:
				return 0;
			case TIME_YAGO:
				return 1;
			case TIME_AGO:
				return 5;
			case  TIME_AHEAD:
				return 6;
			case TIME_RANGE_PREV:
				return 3;
			case TIME_RANGE_NEXT:
				return 4;
			default:
				// Operators without a listed rank get -1 and sort before EQUAL within the same
				// ordinal.
				return -1;
			}
		}
		
		@Override
		public int compare(Object o1, Object o2) {
			return compareByOrdinal((Predicate)o1, (Predicate)o2);
		}
		
	}

	/** Return true if the attribute has a property of the given name */
	protected boolean hasProperty(Attribute attr, String name) {
		// Names are matched with case-sensitive equals.
		for (com.calrodor.analyzer.schema.report.Property p : attr.getProperty()) {
			if (p.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	
	protected List<Property> getCellProperties(ReportLevel rl) {
		// Keeps the OLAP level's properties, in the level's order, that the report attribute also
		// lists; an unknown attribute or one without properties gives an empty list.
		Attribute attr = attributesByFormula.get(rl.getName());
		List<Property> allProperties = new ArrayList<Property>();
		if (attr == null || attr.getProperty().size() == 0) {
			return allProperties;
		}
		for (Property p : rl.getOlapLevel().getProperties()) {
			if (!hasProperty(attr, p.getName())) {
				continue;
			}
			allProperties.add(p);
		}
		return allProperties;
	}
	public Map<String, String> getFormatOverrides() {
		// The live map, filled by the latest getFormattedValue call and cleared by the next one.
		return formatOverrides;
	}
	
	protected Color[] getSeriesColors() {
		if (seriesColors == null) {
			seriesColors = loadSeriesColors();
		}
		return seriesColors;
	}
	
	/** Load the default series color sequence, or the ones from analyzer.properties. */
	public static Color[] loadSeriesColors() {
		Color[] seriesColors;
    	// A comma-separated list, each piece passed as is to ChartSettings.parseColor; when the
    	// property is unset, or any piece fails to parse, the default palette is used and the
    	// failure is logged.
    	String propertyColors = CVBaseAppContext.getInstance().getProperty("chart.series.colors");
    	if (propertyColors == null) {
    		seriesColors = ChartTypes.defaultPalette;
    	} else {
	    	try {
		    	List<Color> clist = new ArrayList<Color>();
		    	String[] strCololrs = propertyColors.split(",");
		    	for (String color : strCololrs) {
		    		clist.add(ChartSettings.parseColor(color));
		    	}
		    	seriesColors = clist.toArray(new Color[0]);
	    	} catch (Exception e) {
	        	// Use default color palette if there is an exception
	        	seriesColors = ChartTypes.defaultPalette;
	        	LogFactory.getLog(CellRenderer.class).error("Unable to parse chart.series.colors in analyzer.properties: " + propertyColors, e);
	    	}
    	}
		return seriesColors;
	}
	
	CellStyleFormatter getColorFormatter() {
		if (colorFormatter  == null) {
			colorFormatter  = new CellStyleFormatter(grid);
		}
		return colorFormatter;
	}
	
	Member getMemberForCell(Cell cell) {
		// The first coordinate is the row position index; the row's last member is its innermost
		// level.
		List<Integer> coord = cell.getCoordinateList();
		Integer x = coord.get(0);
		Position row = grid.getRowPositions().get(x);
		Member m = row.getMembers().get(row.getMembers().size()-1);
		return m;
	}

	/** Return an array with the summary elements removed. */
	QueryResultInfo[] filterOutSummaries(QueryResultInfo[] infos) {
		// Null in gives null out; order is kept and entries with an aggregation type are dropped.
		if (infos == null) {
			return null;
		}
		List<QueryResultInfo> filtered = new ArrayList<QueryResultInfo>();
		for (QueryResultInfo info : infos) {
			if (!info.hasAggType()) {
				filtered.add(info);
			}
		}
		return filtered.toArray(new QueryResultInfo[0]);
	}

	public AnalysisContext getContent() {
		return grid.getContext();
	}
	
	String getCellColor(QueryResultInfo qrowHeader, QueryResultInfo qcolHeader) {
		
		String arrow = null;
		
		// Summary cells get no colour, so null is returned.
		if (!isSummaryCell(qrowHeader, qcolHeader)) {
			Measure m = getMeasureForCell(qrowHeader);
			FormatShortcutEnum shortcut = reportDef.getFormatShortcut(m);
			// Without a format shortcut, the markup style wins over an explicit colour: green, red
			// and yellow map to fixed hex colours, other style values give null, and a colour
			// value is passed through as is.
			if (shortcut == FormatShortcutEnum.NONE) {
				if ( formatOverrides.containsKey(CellRenderer.styleKey)) {
					String value = formatOverrides.get(CellRenderer.styleKey);
					if ( value.equals(CellRenderer.greenValue)) {
						arrow = "#66FF66";
					}
					else if ( value.equals(CellRenderer.redValue)) {
						arrow = "#FF6666";
					}
					else if ( value.equals(CellRenderer.yellowValue)) {
						arrow = "#FFFF00";
					}
				}
				else if ( formatOverrides.containsKey(CellRenderer.colorKey)) {
					arrow = formatOverrides.get(CellRenderer.colorKey);
				}
			}
			// A colour-scale shortcut recomputes the colour from the cell's value and replaces any
			// override.
			if ( ReportUtil.isColorScale(shortcut)) {
				Cell cell = getCell(qrowHeader, qcolHeader);
				arrow  = getColorFormatter().getColorHex(qrowHeader.getMeasure(), cell, shortcut);
			}
		}
		return arrow;
	}

	/** True if either header is a summary */
	boolean isSummaryCell(QueryResultInfo qrowHeader,
			QueryResultInfo qcolHeader) {
		// The row header must be non-null; the column header is optional.
		if (qrowHeader.hasAggType() ||
				(qcolHeader != null && qcolHeader.hasAggType())) {
			return true;
		}
		return false;
	}

	/** Get a format string for the the value of an HTML table cell */
	String getFormatString(QueryResultInfo qrowHeader, QueryResultInfo qcolHeader) {
		// Reads the cell's FORMAT_STRING property; a missing cell or non-string value falls back
		// to the general number pattern.
		Cell cell = getCell(qrowHeader, qcolHeader);
		String formatString = null;
		if (cell != null) {
			Object val = cell.getPropertyValue(Property.StandardCellProperty.FORMAT_STRING);
			if (val instanceof String) {
				formatString = (String) val;
			}
		}

		// fall back to the general number pattern if no format string is available
		if (formatString == null || formatString.isEmpty()) {
			formatString = NumberFormatPattern.GENERAL_NUMBER.getPattern();
		} 
		
		// Use the first piece of a multi-part format string.
		if (formatString.startsWith("|")) {
			formatString = formatString.substring(1).split("\\|")[0];
		}
		
		// translate named formats to format patterns
		if (formatString.equalsIgnoreCase("Standard")) {
			formatString = NumberFormatPattern.GENERAL_NUMBER.getPattern();
		}
		else if (formatString.equalsIgnoreCase("Fixed")) {
			formatString = "0";
		}
		else if (formatString.equalsIgnoreCase("Percent")) {
			formatString = NumberFormatPattern.PERCENTAGE.getPattern();
		}
		else if (formatString.equalsIgnoreCase("Currency")) {
			formatString = NumberFormatPattern.CURRENCY.getPattern();
		}
		
		return formatString;
	}

}
