/*
 * Holds one analyzer report definition: the report model, its stored attributes (path,
 * description, dates) and a list of UI attributes, of which only the first entry is ever read.
 * Both constructors end in applyDefaults, which replaces missing containers with empty ones,
 * writes each primary report, chart and page-setup field back through its getter, and then runs
 * the report upgrader. Most methods delegate to the report and hand back its own lists, so edits
 * through them change the report itself. toReportRecord, toBytes and toString turn the three parts
 * back into a record or XML. Execution mode, format type, timer, selection flag, the property map
 * and the repository file exist only on this object and are not part of the record.
 */
package com.calrodor.analyzer.report;

import com.google.common.annotations.VisibleForTesting;
import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.mdx.MDXConstants;
import com.calrodor.analyzer.report.mdx.MDXConstants.AggTypeEnum;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.AttributeTypeEnum;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Attributes;
import com.calrodor.analyzer.schema.report.ChartOptions;
import com.calrodor.analyzer.schema.report.ChartTypeEnum;
import com.calrodor.analyzer.schema.report.CommonStorageAttributes;
import com.calrodor.analyzer.schema.report.Condition;
import com.calrodor.analyzer.schema.report.DisplayLabels;
import com.calrodor.analyzer.schema.report.DrillColumn;
import com.calrodor.analyzer.schema.report.DrillColumns;
import com.calrodor.analyzer.schema.report.Filter;
import com.calrodor.analyzer.schema.report.Filters;
import com.calrodor.analyzer.schema.report.FormatShortcutEnum;
import com.calrodor.analyzer.schema.report.LabelWidths;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.Measures;
import com.calrodor.analyzer.schema.report.NumberFormat;
import com.calrodor.analyzer.schema.report.PageSetup;
import com.calrodor.analyzer.schema.report.Path;
import com.calrodor.analyzer.schema.report.Predicate;
import com.calrodor.analyzer.schema.report.Report;
import com.calrodor.analyzer.schema.report.ReportFormatType;
import com.calrodor.analyzer.schema.report.ReportRecord;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;
import com.calrodor.analyzer.schema.report.SelectionItem;
import com.calrodor.analyzer.schema.report.SelectionItems;
import com.calrodor.analyzer.schema.report.ShowEmptyEnum;
import com.calrodor.analyzer.schema.report.SummaryAcrossEnum;
import com.calrodor.analyzer.schema.report.SummaryFacet;
import com.calrodor.analyzer.schema.report.TopBottom;
import com.calrodor.analyzer.schema.report.TopBottomEnum;
import com.calrodor.analyzer.schema.report.UIAttributes;
import com.calrodor.analyzer.service.CVBaseAppContext;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.impl.HelpGenerator;
import com.calrodor.analyzer.util.ReportUtil;
import com.calrodor.analyzer.xml.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.di.core.util.UUIDUtil;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.reporting.libraries.base.util.StringUtils;

public class ReportDefinition implements Serializable {

	private static final long serialVersionUID = -8626492533983133451L;

	/**
	 * Application properties whose key starts with this prefix override chart options; the rest of
	 * the key is the ChartOptions bean property, so "chart.options.showLegend" sets showLegend.
	 */
	static final String CHART_OPTIONS_PREFIX = "chart.options."; //$NON-NLS-1$

	/**
	 * This enumerated type contains a list of actions that can be performed while executing a report.
	 */
	public enum ExecutionMode {
		RUN_REPORT, GET_MEMBERS_BY_LEVEL, EXECUTE_MDX, VALIDATE_MEASURE, PARSE_REPORT, GET_MEMBERS_BY_REPORT
	}

	//
	// Member Variables
	//

	private ExecutionMode executionMode = ExecutionMode.RUN_REPORT;

	/**
	 * Kept only on this object and never placed in the record built by toReportRecord.
	 */
	private ReportFormatType formatType = ReportFormatType.HTML;

	/**
	 * One timer is created per definition; there is no setter, so callers share the instance
	 * returned by getRequestTimer.
	 */
	private RequestTimer requestTimer = new RequestTimer();

	/**
	 * Not static, and keyed by the runtime class, so a subclass logs under its own name.
	 */
	protected final Log log = LogFactory.getLog(getClass());

	/**
	 * These three fields are the parts toReportRecord packs into a record; applyDefaults makes
	 * sure none of them is null and that uiAttributes has at least one entry.
	 */
	private Report report;
	private CommonStorageAttributes storageAttributes;
	private List<UIAttributes> uiAttributes;

	/**
	 * Starts true; only setEnabled changes it.
	 */
	private boolean enabled = true;

	private String selectedName = null;

	/**
	 * Boxed and null until setDirty is called; this code only ever writes it.
	 */
	private Boolean dirty;
	/**
	 * Passed to MDXParseUtil.extractHierarchy, so it changes how getFiltersByHierarchy reads
	 * hierarchies out of filter formulas.
	 */
	private boolean selectionFlag = false;

	/**
	 * Free-form name/value pairs for the running request, set by putProperty and read by
	 * getProperty; they are not written to the report XML.
	 */
	private Map<String, String> properties = new HashMap<String, String>();

	private RepositoryFile repositoryFile = null;

	//
	// Constructors
	//
	public ReportDefinition(ReportRecord record) {
		// The record's report, storage attributes and UI attribute list are used as they are, so
		// applyDefaults below fills the missing parts on those same objects.
		this.report = record.getReport();
		this.storageAttributes = record.getCommonStorageAttributes();
		this.uiAttributes = record.getUiAttributes();
		// Without this call a record with missing sections would cause NullPointerExceptions in
		// the list getters further down.
		applyDefaults();
	}

	public ReportDefinition() {
		// A new report is first given its defaults so that getEmptyCellDisplay and getChartOptions
		// below have values to start from.
		this.report = new Report();
		applyDefaults();
		// If the application property is not set, the report's current empty-cell display is kept.
		String nullDisplay = CVBaseAppContext.getInstance().getProperty(
				"renderer.null.value.display", report.getEmptyCellDisplay()); //$NON-NLS-1$
		report.setEmptyCellDisplay(nullDisplay);
		Map<String, String> overrides = new HashMap<String, String>();
		// Scans every application property and keeps only the chart option keys, with the prefix
		// removed; a key of "chart.options.chartType" becomes the entry chartType.
		Properties properties = CVBaseAppContext.getInstance().getProperties();
		for (Entry<Object, Object> prop : properties.entrySet()) {
			String key = prop.getKey().toString();
			if (!key.startsWith(CHART_OPTIONS_PREFIX)) {
				continue;
			}
			String fieldName = key.substring(CHART_OPTIONS_PREFIX.length());
			overrides.put(fieldName, (String) prop.getValue());
		}
		try {
			// The converter turns enum-typed properties into constants with Enum.valueOf, which
			// matches the constant name exactly and throws IllegalArgumentException for any other
			// text, such as "VERTICAL_BAR" versus "vertical_bar".
			new BeanUtilsBean(new ConvertUtilsBean() {
				@Override
				public Object convert(String value, Class clazz) {
					Object result;
					if (clazz.isEnum()) {
						result = Enum.valueOf(clazz, value);
					} else {
						result = super.convert(value, clazz);
					}
					return result;
				}
			}, new PropertyUtilsBean()).populate(getChartOptions(), overrides);
		} catch (Exception e) {
			// Any failure is only logged. Entries applied before the failure stay set, and because
			// the overrides come from a HashMap, which entries those are is not fixed.
			log.warn("Unknown chart option override defined in analyzer.properties: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Version and cell limit are stored on the report itself, so they are written out with its
	 * XML.
	 */
	public void setVersion( BigInteger version ) {
		report.setVersion(version);
	}

	public BigInteger getVersion() {
		return report.getVersion();
	}

	public void setCellLimit( Integer cellLimit ) {
		report.setCellLimit( cellLimit );
	}

	public Integer getCellLimit() {
		return report.getCellLimit();
	}

	/**
	 * Returns a stream over the report XML as toBytes gives it.
	 */
	public InputStream toInputStream() throws IOException  {
		return new ByteArrayInputStream(toBytes());
	}

  /**
   * Writes this definition as XML through ReportUtil into memory and encodes it as UTF-8.
   */
  public byte[] toBytes() {
    StringWriter stringWriter = new StringWriter();
    ReportUtil.writeXml(stringWriter, this);
    byte[] bytes = null;
    try {
      // Every JVM must support UTF-8, so the checked exception cannot really occur here; any
      // exception is still wrapped in a RuntimeException.
      bytes = stringWriter.toString().getBytes("UTF-8"); //$NON-NLS-1$
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return bytes;
  }

	/**
	 * Called by both constructors. Each step only fills what is missing, so calling it again keeps
	 * existing content, though the upgrader at the end runs again.
	 */
	public void applyDefaults() {

		if ( report.getColumnAttributes() == null ) {
			report.setColumnAttributes(new Attributes());
		}

		if ( report.getRowAttributes() == null ) {
			report.setRowAttributes(new Attributes());
		}

		if ( report.getMeasures() == null ) {
			report.setMeasures(new Measures());
		}

		if ( report.getFilters() == null ) {
			report.setFilters(new Filters());
		}

		if (report.getReportTypeEnum() == null) {
			report.setReportTypeEnum(ReportTypeEnum.PIVOT);
		}

		if (this.storageAttributes == null) {
			this.storageAttributes = new CommonStorageAttributes();
			// A new empty Path goes with new storage attributes so that getFolder and
			// getReportName have a path to read.
			storageAttributes.setPath(new Path());
		}

		// An empty list is treated like a missing one; the single new entry gets empty width lists
		// for row fields and column data fields.
		if (this.uiAttributes == null || this.uiAttributes.size() == 0) {
			this.uiAttributes = new ArrayList<UIAttributes>();
			UIAttributes uiAttributes = new UIAttributes();
			uiAttributes.setRowFieldWidths( new LabelWidths() );
			uiAttributes.setColumnDataFieldWidths( new LabelWidths() );
			this.uiAttributes.add(uiAttributes);
		}

		// we always keep pluginData on index 0
		String pluginData = this.uiAttributes.get(0).getPluginData();
		// A missing or empty value becomes the empty-list text "[]", so the plugin data on entry 0
		// is never null or blank afterwards.
		if (pluginData == null || pluginData.isEmpty()) {
			this.uiAttributes.get(0).setPluginData("[]");
		}
		// The same read-then-write pattern as the primary fields below: the getter's value is
		// stored explicitly on entry 0.
		this.uiAttributes.get(0).setFieldListView(this.uiAttributes.get(0).getFieldListView());

		if (report.getSelectionItems() == null) {
			report.setSelectionItems(new SelectionItems());
		}

		if (report.getSelectionFilters() == null) {
			report.setSelectionFilters(new SelectionItems());
		}

		if (report.getDrillColumns() == null) {
			report.setDrillColumns(new DrillColumns());
		}

		// These are primary fields of the report, as opposed to subfields that may be part of a more complex structure.
		// For every primary field that is null, we set a default value.  The unmarshalled value will automatically be
		// null, so we use getters to test for those nulls:
		report.setAutoRefresh(report.isAutoRefresh());
		report.setFreezeColumns(report.isFreezeColumns());
		report.setFreezeRows(report.isFreezeRows());
		report.setShowDrillLinks(report.isShowDrillLinks());
		report.setShowRowGrandTotal(report.isShowRowGrandTotal());
		report.setShowColumnGrandTotal(report.isShowColumnGrandTotal());
		report.setUseNonVisualTotals(report.isUseNonVisualTotals());
		report.setEmptyCellDisplay(report.getEmptyCellDisplay());
		// Uses this class's own delegate; the show-empty setting goes through the same round trip
		// as the fields above.
		setShowEmptyEnum(report.getShowEmptyEnum());

		// also ChartOptions subfields need default:
		if (report.getChartOptions() == null) {
			report.setChartOptions(new ChartOptions());
		}
		// Must come after the null check, because getChartOptions reads straight from the report;
		// each field is then stored back from its getter.
		ChartOptions chartOptions = getChartOptions();
		chartOptions.setChartType(chartOptions.getChartType());
		chartOptions.setShowLegend(chartOptions.isShowLegend());
		chartOptions.setLegendSize(chartOptions.getLegendSize());
		chartOptions.setLegendColor(chartOptions.getLegendColor());
		chartOptions.setLegendBackgroundColor(chartOptions.getLegendBackgroundColor());
		chartOptions.setLegendStyle(chartOptions.getLegendStyle());
		chartOptions.setLegendPosition(chartOptions.getLegendPosition());
		chartOptions.setAutoRange(chartOptions.isAutoRange());
		chartOptions.setDisplayUnits(chartOptions.getDisplayUnits());
		chartOptions.setAutoRangeSecondary(chartOptions.isAutoRangeSecondary());
		chartOptions.setDisplayUnitsSecondary(chartOptions.getDisplayUnitsSecondary());
		chartOptions.setLineWidth(chartOptions.getLineWidth());
		chartOptions.setLineShape(chartOptions.getLineShape());
		chartOptions.setMaxValues(chartOptions.getMaxValues());
		chartOptions.setLabelColor(chartOptions.getLabelColor());
		chartOptions.setLabelSize(chartOptions.getLabelSize());
		chartOptions.setLabelStyle(chartOptions.getLabelStyle());
		chartOptions.setBackgroundFill(chartOptions.getBackgroundFill());
		chartOptions.setBackgroundColor(chartOptions.getBackgroundColor());
		chartOptions.setBackgroundColorEnd(chartOptions.getBackgroundColorEnd());
		chartOptions.setMaxChartsPerRow(chartOptions.getMaxChartsPerRow());
		chartOptions.setLabelFontFamily(chartOptions.getLabelFontFamily());
		chartOptions.setLegendFontFamily(chartOptions.getLegendFontFamily());

		// also PageSetup subfields need default:
		if (report.getPageSetup() == null) {
			report.setPageSetup(new PageSetup());
		}
		// As with chart options, the page setup must exist before this read, and each field is
		// then written back from its getter.
		PageSetup pageSetup = getPageSetup();
		pageSetup.setExcelOrientation(pageSetup.getExcelOrientation());
		pageSetup.setExcelPageSize(pageSetup.getExcelPageSize());
		pageSetup.setExcelScalingPageTall(pageSetup.getExcelScalingPageTall());
		pageSetup.setExcelScalingPageWide(pageSetup.getExcelScalingPageWide());
		pageSetup.setExcelScalingPercent(pageSetup.getExcelScalingPercent());
		pageSetup.setExcelScalingType(pageSetup.getExcelScalingType());
		pageSetup.setPdfOrientation(pageSetup.getPdfOrientation());
		pageSetup.setPdfPageSize(pageSetup.getPdfPageSize());
		pageSetup.setCsvFormatNumbers(pageSetup.isCsvFormatNumbers());
		pageSetup.setCsvIncludeSubtotals(pageSetup.isCsvIncludeSubtotals());
		pageSetup.setExcelMergePivotCells(pageSetup.isExcelMergePivotCells());

		// Upgrade after all defaults are in place:
		ReportUpgrader.upgrade(report, uiAttributes.get(0));

	}



	//
	// Row Attributes
	//
	public List<Attribute> getRowAttributeList() {
		// Returns the report's own list, so addRowAttribute and clearAttributesAndMeasures change
		// the report through it.
		return report.getRowAttributes().getAttribute();
	}

	/**
	 * Linear scan that returns the first attribute whose formula equals the argument, or null.
	 * Every stored attribute must have a non-null formula, because equals is called on it.
	 */
	public Attribute findRowAttribute( String attributeFormula ) {
		for (Attribute attribute : getRowAttributeList()) {
			if (attribute.getFormula().equals(attributeFormula)) {
				return attribute;
			}
		}
		return null;
	}

	public boolean hasRowAttribute(String attributeFormula) {
		boolean result = false;
		if (findRowAttribute(attributeFormula) != null) {
			result = true;
		}
		return result;
	}

	/**
	 * No check for duplicates: adding the same formula twice keeps both entries, and
	 * findRowAttribute then returns the first one.
	 */
	public Attribute addRowAttribute(Attribute attribute) {
		getRowAttributeList().add(attribute);
		return attribute;
	}

	/**
	 * Creates the attribute with only a formula, appends it to the rows and returns that same
	 * instance.
	 */
	public Attribute createRowAttribute(String formula) {
		Attribute attribute = new Attribute();
		attribute.setFormula(formula);
		return addRowAttribute(attribute);
	}

	//
	// Column Attributes
	//
	public List<Attribute> getColumnAttributeList() {
		return report.getColumnAttributes().getAttribute();
	}

	/**
	 * Works like the row methods above, but on the column attribute list.
	 */
	public Attribute findColumnAttribute( String attributeFormula ) {
		for (Attribute attribute : getColumnAttributeList()) {
			if (attribute.getFormula().equals(attributeFormula)) {
				return attribute;
			}
		}
		return null;
	}

	public boolean hasColumnAttribute(String attributeFormula) {
		boolean result = false;
		if (findColumnAttribute(attributeFormula) != null) {
			result = true;
		}
		return result;
	}

	public Attribute addColumnAttribute(Attribute attribute) {
		getColumnAttributeList().add(attribute);
		return attribute;
	}

	public Attribute createColumnAttribute(String formula) {
		Attribute attribute = new Attribute();
		attribute.setFormula(formula);
		return addColumnAttribute(attribute);
	}

	//
	// Measures
	//
	public List<Measure> getMeasures() {
		// Same filtering as getMeasures(true), but never sorted.
		return getMeasures(false);
	}

	/**
	 * Returns a new list, so changes to it do not reach the report. JSON reports keep only
	 * measures that have a gembar id, and only JSON reports are sorted. Example: a JSON report
	 * with measures a (no id), b (id "g2") and c (id "g1") gives [b, c], or [c, b] when sort is
	 * true.
	 */
	public List<Measure> getMeasures(boolean sort) {
		List<Measure>filteredMeasures = new ArrayList<Measure>();
		List<Measure>measures = getMeasureList();
		for (Measure m : measures) {
			if (getReportTypeEnum() != ReportTypeEnum.JSON || m.getGembarId() != null) {
				filteredMeasures.add(m);
			}
		}
		if(sort && getReportTypeEnum() == ReportTypeEnum.JSON)
		{
			// The comparator orders by gembar id, so sorting is only safe here, where the filter
			// above has already removed measures without an id.
			Collections.sort(filteredMeasures,  new MeasureComparator());
		}
		return filteredMeasures;
	}

	/**
	 * Orders measures by gembar id, then by gembar ordinal. Both measures must have a non-null id
	 * and ordinal, or the comparison throws NullPointerException.
	 */
	private class MeasureComparator implements Comparator
	{
		public int compareMeasures(Measure m1, Measure m2) {

			int compGembarId = m1.getGembarId().compareTo(m2.getGembarId());
			if(compGembarId != 0)
			{
				return compGembarId;
			}

			// Integer.compare is used because subtracting the two ordinals could overflow.
			int compFeatureId = Integer.compare(m1.getGembarOrdinal().intValue(), m2.getGembarOrdinal().intValue());
			return compFeatureId;
		}

		@Override
		public int compare( Object o1, Object o2 ) {
			Measure m1 = (Measure) o1;
			Measure m2 = (Measure) o2;
			return compareMeasures( m1, m2 );
		}
	}


	/**
	 * Collects distinct gembar ids in order of first appearance: row attributes first, then
	 * columns, then measures. The LinkedHashSet drops repeats while keeping that order.
	 */
	public List<String> getGembarIds()
	{
		Set<String> ids = new LinkedHashSet<String>();

		for(Attribute a : getRowAttributeList())
		{
			if(a.getGembarId() != null)
			ids.add(a.getGembarId());
		}

		for(Attribute a : getColumnAttributeList())
		{
			if(a.getGembarId() != null)
			ids.add(a.getGembarId());
		}

		for(Measure m : getMeasures())
		{
			if(m.getGembarId() != null)
			ids.add(m.getGembarId());
		}

		List<String> gembarIds = new ArrayList<String>(ids);

		return gembarIds;
	}

	/**
	 * Returns the formulas of the attributes, and the ids of the measures, that carry the given
	 * gembar id, sorted by gembar ordinal. When two items share an ordinal, the one read later
	 * wins, so columns replace rows and measures replace both. Example: row A at ordinal 2 and
	 * measure M at ordinal 1 give [M, A]; with isFilter set, only [A]. Every matching item needs a
	 * non-null ordinal.
	 */
	public List<String> getOrderedIds(String gembarId, boolean isFilter)
	{
		TreeMap<Integer, String> ordinalFormulaMap = new TreeMap<Integer, String>();

		for(Attribute a : getRowAttributeList())
		{
			if(gembarId.equals(a.getGembarId()))
			{
				ordinalFormulaMap.put(a.getGembarOrdinal().intValue(), a.getFormula());
			}
		}

		for(Attribute a : getColumnAttributeList())
		{
			if(gembarId.equals(a.getGembarId()))
			{
				ordinalFormulaMap.put(a.getGembarOrdinal().intValue(), a.getFormula());
			}
		}

		// Filter lookups leave measures out, so only attribute formulas are returned.
		if(!isFilter)
		{
			for(Measure m : getMeasureList())
			{
				if(gembarId.equals(m.getGembarId()))
				{
					ordinalFormulaMap.put(m.getGembarOrdinal().intValue(), m.getId());
				}
			}
		}

		return new ArrayList<String>(ordinalFormulaMap.values());
	}

	/**
	 * Maps each gembar id, in getGembarIds order, to its ordered formulas and measure ids, with
	 * measures included.
	 */
	public Map<String, List<String>> getGembarIdMap()
	{
		Map<String, List<String>> gembarIdMap = new LinkedHashMap<String, List<String>>();

		List<String> gembarIds = getGembarIds();
		for(String gembarId : gembarIds)
		{
			List<String> ordinalFormulas = getOrderedIds(gembarId, false);
			gembarIdMap.put(gembarId, ordinalFormulas);
		}

		return gembarIdMap;
	}

	/**
	 * The report's own, unfiltered measure list; unlike getMeasures, changes to it reach the
	 * report.
	 */
	public List<Measure> getMeasureList() {
		return report.getMeasures().getMeasure();
	}

	/**
	 * Each measure is checked on its own, so if one fails, the measures before it have already
	 * been added.
	 */
	public void addMeasures(List<Measure> measures) {
		for (Measure measure : measures) {
			addMeasure(measure);
		}
	}

	/**
	 * Checks that the measure has the section its type needs before appending it. The type must be
	 * non-null, since a switch on null throws NullPointerException. Types not listed here throw
	 * IllegalStateException, and duplicate measures are not rejected.
	 */
	public void addMeasure(Measure measure) {
		switch (measure.getMeasureTypeEnum()) {
			case VALUE:
				if (measure.getFormula() == null) {
					throw new IllegalArgumentException("Illegal VALUE measure definition."); //$NON-NLS-1$
				}
			break;
			case EXPRESSION:
				if (measure.getExpression() == null) {
					throw new IllegalArgumentException("Illegal EXPRESSION measure definition."); //$NON-NLS-1$
				}
			break;
			case TREND:
				if (measure.getTrendFacet() == null) {
					throw new IllegalArgumentException("Illegal TREND measure definition."); //$NON-NLS-1$
				}
			break;
			case PCTOF:
			case RSUM:
			case PCTRSUM:
			case RANK:
				SummaryFacet summaryFacet = measure.getSummaryFacet();
				if (summaryFacet == null) {
					throw new IllegalArgumentException("Illegal SUMMARY measure definition."); //$NON-NLS-1$
				}
				// A summary across LABEL needs a break attribute formula; when the summary-across
				// value is null or anything else, no break formula is needed.
				if (summaryFacet.getSummaryAcrossEnum() != null
						&& summaryFacet.getSummaryAcrossEnum() == SummaryAcrossEnum.LABEL
						&& summaryFacet.getBreakAttributeFormula() == null) {
					throw new IllegalArgumentException("Summary metric break by field, but break field is NULL"); //$NON-NLS-1$
				}
				break;
			default:
				throw new IllegalStateException("Unknown measure type: " + measure.getMeasureTypeEnum()); //$NON-NLS-1$
		}
		report.getMeasures().getMeasure().add(measure);
	}

  //
  // Misc properties
  //
  public String getCube() {
    return report.getCube();
  }

  /**
   * Changing the cube empties the row attributes, column attributes and measures; filters,
   * selection items and drill columns stay.
   */
  public void setCube(String cube) {
    report.setCube(cube);
    clearAttributesAndMeasures();
  }

  /**
   * Clears the report's own lists in place and leaves filters alone; setCatalog uses it as well.
   */
  void clearAttributesAndMeasures() {
    getRowAttributeList().clear();
    getColumnAttributeList().clear();
    report.getMeasures().getMeasure().clear();
  }

  /**
   * Should totals be displayed?
   *
   * @return true if this report displays sub-totals
   */
  public boolean isShowSubTotals() {
    return report.isShowSubTotals();
  }

  /**
   * Set the flag for sub-total display for this report
   *
   * @param showSubTotals
   *            Does this report display sub-totals?
   */
  public void setShowSubTotals(final boolean showSubTotals) {
    report.setShowSubTotals(showSubTotals);
  }

  public boolean isShowColumnGrandTotal() {
    return report.isShowColumnGrandTotal();
  }

  public void setShowColumnGrandTotal(final boolean showColumnGrandTotal) {
    report.setShowColumnGrandTotal(showColumnGrandTotal);
  }

  public boolean isShowRowGrandTotal() {
    return report.isShowRowGrandTotal();
  }

  public void setShowRowGrandTotal(final boolean showRowGrandTotal) {
    report.setShowRowGrandTotal(showRowGrandTotal);
  }

  /**
   * True for any value other than SHOW_MEASURE, including null; setShowEmpty only ever stores
   * SHOW_EMPTY or SHOW_MEASURE.
   */
  public boolean isShowEmpty() {
    return report.getShowEmptyEnum() != ShowEmptyEnum.SHOW_MEASURE;
  }

  public void setShowEmpty(boolean showEmpty) {
    report.setShowEmptyEnum(showEmpty ? ShowEmptyEnum.SHOW_EMPTY : ShowEmptyEnum.SHOW_MEASURE);
  }

  public void setShowEmptyEnum(ShowEmptyEnum showEmptyEnum) {
    report.setShowEmptyEnum(showEmptyEnum);
  }

  public ShowEmptyEnum getShowEmptyEnum() {
    return report.getShowEmptyEnum();
  }

  public String getEmptyCellDisplay() {
    return report.getEmptyCellDisplay();
  }

  public boolean isUseNonVisualTotals() {
    return report.isUseNonVisualTotals();
  }

  public void setUseNonVisualTotals(boolean useNonVisualTotals) {
    report.setUseNonVisualTotals(useNonVisualTotals);
  }

  // Convenience methods to get/add a new measure
  public Measure createFormulaMeasure(String formula) {
    // The type is not set here, so addMeasure checks whatever type a new Measure reports.
    Measure measure = new Measure();
    measure.setFormula(formula);
    // every new formula measure gets its own unique id
    measure.setId(MDXParseUtil.createMeasureId(UUIDUtil.getUUIDAsString()));
    // The measure is already in the report when it is returned, so later changes to it show up in
    // the report.
    addMeasure(measure);
    return measure;
  }

  /**
   * SUM is switched on and AGG switched off, so getAggTypes lists SUM first and getAggType returns
   * SUM for this measure. The type must be one of the summary types handled by addMeasure; a LABEL
   * summary with a null break formula throws before anything is added.
   */
  public Measure createSummaryMeasure(String formula, MeasureTypeEnum measureTypeEnum, SummaryAcrossEnum summaryAcrossEnum, String breakAttributeFormula,
      boolean useNonVisualTotals) {
    Measure measure = new Measure();
    measure.setShowAggregate(false);
    measure.setShowSum(true);
    measure.setFormula(formula);
    measure.setId(MDXParseUtil.createMeasureId(UUIDUtil.getUUIDAsString()));
    measure.setMeasureTypeEnum(measureTypeEnum);
    SummaryFacet summaryFacet = new SummaryFacet();
    summaryFacet.setBreakAttributeFormula(breakAttributeFormula);
    summaryFacet.setUseNonVisualTotals(useNonVisualTotals);
    summaryFacet.setSummaryAcrossEnum(summaryAcrossEnum);
    measure.setSummaryFacet(summaryFacet);
    addMeasure(measure);
    return measure;
  }

  /**
   * The count is stored as a BigInteger. The new filter is appended even if a filter with the same
   * formula exists, and findFilter would then return the older one.
   */
  public void addTopBottomFilter(String formula, String topBottomFormula, TopBottomEnum topBottomType, int count) {
    TopBottom topBottom = new TopBottom();
    topBottom.setFormula(topBottomFormula);
    topBottom.setCount(BigInteger.valueOf(count));
    topBottom.setType(topBottomType);
    Filter filter = new Filter();
    filter.setFormula(formula);
    filter.setTopBottom(topBottom);
    addFilter(filter);
  }

  @Override
  public String toString() {
      StringWriter sw = new StringWriter();
      try {
          XMLUtil xmlUtil = XMLUtil.getXMLUtilReportRecordInstance();
          xmlUtil.setElement( toReportRecord() );
          xmlUtil.print( sw );      
      } catch (Exception e ) {
          log.error( e.getMessage(), e );
      }
      return sw.toString();
  }

  /**
   * Given a measure, give the list of aggregations requested by the user.
   *
   * @param measure
   *            the measure to get aggregations from
   * @return the list of aggregations requested by the user
   */
  public static List<MDXConstants.AggTypeEnum> getAggTypes(Measure measure) {
    // The list follows a fixed order: SUM, AGG, AVG, CNT, MAX, MIN. A measure showing average and
    // max gives [AVG, MAX]; a measure with no flags gives an empty list.
    List<MDXConstants.AggTypeEnum> aggTypes = new ArrayList<MDXConstants.AggTypeEnum>();
    if (measure.isShowSum()) {
      aggTypes.add(MDXConstants.AggTypeEnum.SUM);
    }
    if (measure.isShowAggregate()) {
      aggTypes.add(MDXConstants.AggTypeEnum.AGG);
    }
    if (measure.isShowAverage()) {
      aggTypes.add(MDXConstants.AggTypeEnum.AVG);
    }
    if (measure.isShowCount()) {
      aggTypes.add(MDXConstants.AggTypeEnum.CNT);
    }
    if (measure.isShowMax()) {
      aggTypes.add(MDXConstants.AggTypeEnum.MAX);
    }
    if (measure.isShowMin()) {
      aggTypes.add(MDXConstants.AggTypeEnum.MIN);
    }

    return aggTypes;
  }

  public Report getReport() {
    return report;
  }

  public ReportTypeEnum getReportTypeEnum() {
    return report.getReportTypeEnum();
  }

  public void setReportTypeEnum(ReportTypeEnum reportTypeEnum) {
    this.report.setReportTypeEnum(reportTypeEnum);
  }

  public ChartOptions getChartOptions() {
    return report.getChartOptions();
  }

  public PageSetup getPageSetup() {
    return report.getPageSetup();
  }

  /**
   * Falls back to VERTICAL_BAR while no chart type is stored, without writing that value to the
   * options.
   */
  public ChartTypeEnum getChartType() {
    ChartOptions chartOptions = getChartOptions();
    if (chartOptions.getChartType() == null) {
      return ChartTypeEnum.VERTICAL_BAR;
    }
    return chartOptions.getChartType();
  }

  public void setChartType(ChartTypeEnum chartType) {
    getChartOptions().setChartType(chartType);
  }

  public void setShowMultiChart(boolean showMultiChart) {
    getChartOptions().setShowMultiChart(showMultiChart);
  }
  //
  // Filters
  //

  public List<Filter> getFilterList() {
    return report.getFilters().getFilter();
  }

  /**
   * Returns the first filter whose formula equals the argument, or null when there is none or the
   * list is empty.
   */
  public Filter findFilter(String filterFormula) {
	List<Filter> filters = getFilterList();
	if (filters != null && filters.size() > 0) {
		for (Filter filter : filters) {
			if (filter.getFormula().equals(filterFormula)) {
				return filter;
			}
		}
	}
	return null;
  }

  /**
   * Removes every filter with that formula. The kept filters are put back into the same list
   * object, so references held to the report's filter list stay valid.
   */
  public void removeFilter(String filterFormula) {
	  List<Filter> filters = getFilterList();
	  if (filters != null && filters.size() > 0) {
		  List<Filter> filtersNew = new ArrayList<Filter>();
		  for (Filter filter : filters) {
			  if (!filter.getFormula().equals(filterFormula)) {
				  filtersNew.add(filter);
			  }
		  }
		  report.getFilters().getFilter().clear();
		  report.getFilters().getFilter().addAll(filtersNew);
	  }
  }

  /**
   * Appends without checking for a filter on the same formula.
   */
  public void addFilter(Filter filter) {
    report.getFilters().getFilter().add(filter);
  }

  public List<Filter> getFiltersByHierarchy(String hierarchy) {
    List<Filter> filtersByHierarchy = new ArrayList<Filter>();
    for (Filter filter : getFilterList()) {
      // The hierarchy is read from each filter formula using the current selectionFlag, so the
      // result can change after setSelectionFlag is called.
      if (MDXParseUtil.extractHierarchy(filter.getFormula(), selectionFlag).equals(hierarchy)) {
        filtersByHierarchy.add(filter);
      }
    }
    return filtersByHierarchy;
  }

  /**
   * True only when the predicates section exists and holds at least one predicate.
   */
  public static boolean hasPredicates(Filter filter) {
    if (filter.getPredicates() != null && filter.getPredicates().getPredicate().size() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Passes this definition's own report and storage objects to the new record instead of building
   * new ones, and appends every UI attribute entry, not just the first.
   */
  public ReportRecord toReportRecord() {
    ReportRecord reportRecord = new ReportRecord();
    reportRecord.setCommonStorageAttributes(this.storageAttributes);
    reportRecord.setReport(this.report);
    reportRecord.getUiAttributes().addAll(this.uiAttributes);
    return reportRecord;
  }

	public CommonStorageAttributes getStorageAttributes() {
		return storageAttributes;
	}

	public void setStorageAttributes(CommonStorageAttributes storageAttributes) {
		this.storageAttributes = storageAttributes;
	}

	/**
	 * A null argument leaves the existing path or description unchanged.
	 */
	public void setPathAndDescription(Path path, String description) {
		if (path != null){
			storageAttributes.setPath(path );
		}
		if (description != null){
			storageAttributes.setDescription(description);
		}
	}

  /**
   * Returns null when no creation time is stored; otherwise converts it using the JVM's default
   * time zone and locale.
   */
  public static Date getCreatedDate(CommonStorageAttributes storedReportData) {
    XMLGregorianCalendar created = storedReportData.getCreated();
    if (created == null) {
      return null;
    }
    return created.toGregorianCalendar(TimeZone.getDefault(), Locale.getDefault(), null).getTime();
  }

  /**
   * Same conversion as getCreatedDate, applied to the update time.
   */
  public static Date getUpdatedDate(CommonStorageAttributes storedReportData) {
	    XMLGregorianCalendar updated = storedReportData.getUpdate();
	    if (updated == null) {
	      return null;
	    }
	    return updated.toGregorianCalendar(TimeZone.getDefault(), Locale.getDefault(), null).getTime();
	  }

  public String getDescription() {
	// Callers get an empty string instead of null.
	if ( storageAttributes.getDescription() == null ) {
		return "";
	} else {
		return storageAttributes.getDescription();
	}
  }

  public String getFolder() {
	// Gives "" when there is no path, but can still return null if the path exists without a
	// folder.
	if ( storageAttributes.getPath() == null ) {
		return "";
	} else {
		return storageAttributes.getPath().getFolder();
	}
  }

  /**
   * A missing, empty or whitespace-only name falls back to the localized "reportNewName" string.
   */
  public String getReportName() {
	LocalizationService localizationService = AnalyzerLifecycleListener.getInstance().getLocalizationService();
    String result = null;
    if (storageAttributes.getPath() != null) {
	    result = storageAttributes.getPath().getName();
    }
    if (result == null || result.trim().length() == 0){
    	result = localizationService.getString("reportNewName");
    }
    return result;
  }

  public boolean hasRowAttributes() {
    return !getRowAttributeList().isEmpty();
  }

  /**
   * When the filter has no predicates section, a new empty list is returned that is not attached
   * to the filter, so adding to it changes nothing.
   */
  public static List<Predicate> getPredicates(Filter filter) {
    if (filter.getPredicates() == null) {
      return new ArrayList<Predicate>();
    } else {
      return filter.getPredicates().getPredicate();
    }
  }

  /**
   * Same as getPredicates, but for the conditions section.
   */
  public static List<Condition> getConditions(Filter filter) {
	    if (filter.getConditions() == null) {
	      return new ArrayList<Condition>();
	    } else {
	      return filter.getConditions().getCondition();
	    }
  }

  /**
   * True for the nine TIME_ types listed, from year down to second; false for any other type and
   * for null.
   */
  public static boolean isTimeAttribute(AttributeTypeEnum attrType) {
	if (attrType == AttributeTypeEnum.TIME_YEAR || attrType == AttributeTypeEnum.TIME_QUARTER
			|| attrType == AttributeTypeEnum.TIME_MONTH || attrType == AttributeTypeEnum.TIME_WEEK
			|| attrType == AttributeTypeEnum.TIME_DATE || attrType == AttributeTypeEnum.TIME_HALFYEAR
			|| attrType == AttributeTypeEnum.TIME_HOUR || attrType == AttributeTypeEnum.TIME_MINUTE
			|| attrType == AttributeTypeEnum.TIME_SECOND) {
		return true;
	} else {
		return false;
	}
  }

  /**
   * When display labels are present, the list must have at least one entry, or get(0) throws
   * IndexOutOfBoundsException.
   */
  public static String getMeasureLabel(Measure measure, String locale) {
	  String result = null;
	  if (measure.getDisplayLabels() != null) {
		  DisplayLabels.DisplayLabel displayLabel = measure.getDisplayLabels().getDisplayLabel().get(0); // locale is not used
		  result = displayLabel.getLabel();
	  }
	  return result;
  }

	public static String getAttributeLabel(Attribute attribute, String locale ) {
		String result = null;
		if (attribute.getDisplayLabels() != null) {
			DisplayLabels.DisplayLabel displayLabel = attribute.getDisplayLabels().getDisplayLabel().get(0); // locale is not used
			result = displayLabel.getLabel();
		}
		return result;
	}

	/**
	 * @return the executionMode
	 */
	public ExecutionMode getExecutionMode() {
		return executionMode;
	}

	/**
	 * @param executionMode the executionMode to set
	 */
	public void setExecutionMode(final ExecutionMode executionMode) {
		this.executionMode = executionMode;
	}

	/**
	 * @return the formatType
	 */
	public ReportFormatType getFormatType() {
		return formatType;
	}

	/**
	 * @param formatType the formatType to set
	 */
	public void setFormatType(final ReportFormatType formatType) {
		this.formatType = formatType;
	}

	/**
	 * @return the requestTimer
	 */
	public RequestTimer getRequestTimer() {
		return requestTimer;
	}


	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * A definition's filters are not inherited by the member lists its run starts, so those
	 * lists respect the report's current filters.
	 */
	public boolean isFilterInheritable() {
		return false;
	}

	/**
	 * A definition does not force the native slicer filter; ReportContext.isNativeSlicerFilter
	 * then decides from the query state.
	 */
	public boolean isForceNativeSlicerFilter() {
		return false;
	}

	/**
	 * @param enabled the enabled flag to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled=enabled;
	}

	public void setSelectedName(String selectedName) {
		this.selectedName = selectedName;
	}

	public String getSelectedName() {
		return selectedName;
	}

	/**
	 * Get the aggregation type (SUM, AGG, etc.) Follows the rule of "use first one available" but will always return one.
	 *
	 * @param measureId
	 *            the measure to get the agg type from
	 * @return how should the associated measure be aggregated?
	 */
	public AggTypeEnum getAggType(final String measureId) {
		for (final Measure measure : this.getReport().getMeasures().getMeasure()) {
			if (measureId.equals(measure.getFormula()) || measureId.equals(measure.getId())) {
				final List<AggTypeEnum> aggs = getAggTypes(measure);
				if (aggs.size() > 0) {
					return aggs.get(0);
				}
			}
		}
		String defaultAggType = CVBaseAppContext.getInstance().getProperty("report.mdx.default.total.type", "SUM");
		if (defaultAggType.equals(AggTypeEnum.AGG.mdxName)) defaultAggType = AggTypeEnum.AGG.name(); // the MDX name of AGG is accepted as well
		// The value must then be an exact AggTypeEnum constant name, or valueOf throws
		// IllegalArgumentException.
		return  AggTypeEnum.valueOf(defaultAggType);
	}

	/**
	 * Uses the filtered getMeasures, so a JSON report ignores measures without a gembar id. The
	 * EnumSet drops repeats and iterates in the enum's declaration order.
	 */
	public EnumSet<AggTypeEnum> getAllAggTypes() {
		EnumSet<AggTypeEnum> aggTypes = EnumSet.noneOf(AggTypeEnum.class);
		for (Measure measure : this.getMeasures()) {
			aggTypes.addAll(getAggTypes(measure));
		}
		return aggTypes;
	}

	/**
	 * Returns the first measure with that id, or null. Every stored measure must have a non-null
	 * id, because equals is called on it.
	 */
	public Measure getMeasureById(String id) {
		for (Measure measure : this.getMeasureList()) {
			if (measure.getId().equals(id)) {
				return measure;
			}
		}
		return null;
	}

    /**
     * Always entry 0, which applyDefaults guarantees is present.
     */
    public UIAttributes getUiAttributes() {
    	return this.uiAttributes.get(0);
    }

	public String getCatalog() {
		return getReport().getCatalog();
	}

	/**
	 * Like setCube, this empties the rows, columns and measures.
	 */
	public void setCatalog(String catalog) {
		getReport().setCatalog(catalog);
		clearAttributesAndMeasures();
	}

	/**
	 * Key of this report's model in the chart series colours: catalog and cube joined by ":".
	 */
	public String getSeriesColorKey() {
		// Catalog "C" and cube "K" give "C:K"; a null part shows up as the text "null".
		return getCatalog() + ":" + getCube();
	}

  public void putProperty(String name, String value) {
    properties.put(name, value);
  }

  public String getProperty(String name) {
    return properties.get(name);
  }

	public RepositoryFile getRepositoryFile() { return repositoryFile; }

	public void setRepositoryFile(RepositoryFile repositoryFile) { this.repositoryFile = repositoryFile; }

	/**
	 * Builds one filter definition for each filter predicate that has a parameter name, keyed by
	 * the definition's field name. Filters whose formula has no attribute help in the current cube
	 * are skipped. A later predicate with the same field name replaces an earlier one, and the
	 * HashMap keeps no order.
	 */
	public Map<String, FilterDefinition> getFilterDefinitions(AnalysisContext reportContent) {
		Map<String, FilterDefinition> allDefinitions = new HashMap<String, FilterDefinition>();
		HelpGenerator helpGenerator = helpGeneratorFor(reportContent);
		List<Filter> filters = getFilterList();
		for (Filter filter : filters) {
			AttributeHelp attributeHelp = helpGenerator.getAttributeHelp(getCube(), filter.getFormula());
			if (attributeHelp != null) {
				List<Predicate> predicates = getPredicates(filter);
				for (Predicate predicate : predicates) {
					if (StringUtils.isEmpty(predicate.getParameterName())) {
						// only predicates with a parameter name define a filter
						continue;
					}
					FilterDefinition definition = ReportUtil.createReportFilter(reportContent, this, attributeHelp, predicate);
					allDefinitions.put(definition.getFieldName(), definition);
				}
			}
		}
		return allDefinitions;
	}

	public boolean isShowDrillLinks() {
		return this.report.isShowDrillLinks();
	}

	/**
	 * Package-private so that tests can override where the help generator comes from.
	 */
	@VisibleForTesting
	HelpGenerator helpGeneratorFor(AnalysisContext reportContent) {
		return AnalyzerLifecycleListener.getInstance()
				.getOlapMetaDataManager()
				.getHelpGenerator(reportContent);
	}

	/**
	 * Gives NONE for a null measure or a measure without a number format; when a number format
	 * exists, its stored shortcut is returned, even if that shortcut is null.
	 */
	public FormatShortcutEnum getFormatShortcut(Measure measure) {
		FormatShortcutEnum formatShortcut = FormatShortcutEnum.NONE;
		if (measure == null) {
			return formatShortcut;
		}
		NumberFormat numberFormat = measure.getNumberFormat();
		if (numberFormat != null) {
			formatShortcut = numberFormat.getFormatShortcut();
		}
		return formatShortcut;
	}

	/**
	 * The report's own selection lists; applyDefaults guarantees both containers exist.
	 */
	public List<SelectionItem> getSelectionItemList() {
		return report.getSelectionItems().getSelectionItem();
	}

	public List<SelectionItem> getSelectionFilterList() {
		return report.getSelectionFilters().getSelectionItem();
	}

	public boolean isSelectionFlag() {
		return selectionFlag;
	}

	public void setSelectionFlag(boolean selectionFlag) {
		this.selectionFlag = selectionFlag;
	}

	public List<DrillColumn> getDrillColumnList() {
		return report.getDrillColumns().getDrillColumn();
	}

	/**
	 * The row attributes, then the column attributes.
	 */
	public List<Attribute> getAttributes() {
		// A new list, so changes to it do not reach the report's row or column lists.
		List<Attribute> attributes = new ArrayList<Attribute>(getRowAttributeList());
		attributes.addAll(getColumnAttributeList());
		return attributes;
	}

	/**
	 * The members of the selection filters, by attribute formula.
	 */
	public Map<String, List<String>> getMemberFilters() {
		// Groups selection members by formula, with keys in order of first appearance and repeated
		// members kept. Example: members (F, a), (G, b), (F, a) give {F=[a, a], G=[b]}.
		Map<String, List<String>> memberFilters = new LinkedHashMap<String, List<String>>();
		for (SelectionItem item : getSelectionFilterList()) {
			for (com.calrodor.analyzer.schema.report.SelectionMember member : item.getSelectionMember()) {
				if (!memberFilters.containsKey(member.getFormula())) {
					memberFilters.put(member.getFormula(), new ArrayList<String>());
				}
				memberFilters.get(member.getFormula()).add(member.getMember());
			}
		}
		return memberFilters;
	}

	/**
	 * Stored as a boxed value, so null can be set; no code here reads it.
	 */
	public void setDirty(Boolean dirty) {
		this.dirty = dirty;
	}
}
