/*
 * Wraps a stored report definition, which is the Report taken from a ReportRecord together with
 * its storage and UI attributes. It gives typed access to rows, columns, measures, filters, chart
 * options and storage metadata. Both constructors run ensureDefaults, so after construction the
 * attribute, measure and filter containers, the report type and the storage attributes are
 * non-null, and the list accessors can skip null checks. Output goes through
 * ReportHelper.writeReport for XML bytes and through XmlBinder on toReportRecord for toString.
 * Changing the cube or the catalog clears rows, columns and measures through reset.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.schema.AttributeTypeEnum;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Attributes;
import com.calrodor.analyzer.schema.report.ChartOptions;
import com.calrodor.analyzer.schema.report.ChartTypeEnum;
import com.calrodor.analyzer.schema.report.CommonStorageAttributes;
import com.calrodor.analyzer.schema.report.Condition;
import com.calrodor.analyzer.schema.report.DisplayLabels.DisplayLabel;
import com.calrodor.analyzer.schema.report.Filter;
import com.calrodor.analyzer.schema.report.Filters;
import com.calrodor.analyzer.schema.report.FormatShortcutEnum;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.Measures;
import com.calrodor.analyzer.schema.report.NumberFormat;
import com.calrodor.analyzer.schema.report.Path;
import com.calrodor.analyzer.schema.report.Predicate;
import com.calrodor.analyzer.schema.report.Report;
import com.calrodor.analyzer.schema.report.ReportFormatType;
import com.calrodor.analyzer.schema.report.ReportRecord;
import com.calrodor.analyzer.schema.report.ReportTypeEnum;
import com.calrodor.analyzer.schema.report.SummaryAcrossEnum;
import com.calrodor.analyzer.schema.report.SummaryFacet;
import com.calrodor.analyzer.schema.report.TopBottom;
import com.calrodor.analyzer.schema.report.TopBottomEnum;
import com.calrodor.analyzer.schema.report.UIAttributes;

import com.calrodor.analyzer.report.mdx.AggregateType;
import com.calrodor.analyzer.report.mdx.MdxBuilder;
import com.calrodor.analyzer.util.ReportHelper;
import com.calrodor.analyzer.util.XmlBinder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.reporting.libraries.base.util.StringUtils;

/**
 * Represents the persisted report specification.
 */
public class ReportSpec {
  /**
   * The runtime settings declared here are held only in this object; toReportRecord copies only
   * the report, the storage attributes and the UI attributes.
   */
  private ExecutionMode executionMode = ExecutionMode.RUN_REPORT;
  private ReportFormatType formatType = ReportFormatType.HTML;
  private ReportTimer cacheHelper = new ReportTimer();
  protected final Log log = LogFactory.getLog(this.getClass());

  private Report report;
  private CommonStorageAttributes commonStorageAttributes;
  /**
   * Stays null unless the record supplied UI attributes or setUiAttributes was called;
   * toReportRecord checks for null before it copies them.
   */
  private List<UIAttributes> uiAttributes;
  private boolean enabled = true;
  private String currentSource = null;
  /**
   * Runtime values keyed by parameter name and filled through setParameterValue. They are separate
   * from the descriptors that getParameters derives from filter predicates.
   */
  private Map<String, String> parameterValues = new HashMap<String, String>();

  public ReportSpec(ReportRecord rec) {
    report = rec.getReport();
    // The record's storage attributes are assigned before ensureDefaults runs, so a missing value
    // is replaced by an empty default.
    commonStorageAttributes = rec.getCommonStorageAttributes();
    ensureDefaults();
    // The record's entries are placed in a new ArrayList, so adding to or removing from this
    // spec's list does not change the record's list.
    if (rec.getUiAttributes() != null) {
      uiAttributes = new ArrayList<UIAttributes>();
      uiAttributes.addAll(rec.getUiAttributes());
    }
  }

  public ReportSpec() {
    report = new Report();
    ensureDefaults();
    // The version is cleared after ensureDefaults and its upgrade step have run, so a new spec
    // always ends with a null version.
    report.setVersion(null);
  }

  public void setVersion(BigInteger v) {
    report.setVersion(v);
  }

  public BigInteger getVersion() {
    return report.getVersion();
  }

  public InputStream toInputStream() throws IOException {
    return new ByteArrayInputStream(toXmlBytes());
  }

  /**
   * Encodes the text written by ReportHelper.writeReport as UTF-8 bytes; toInputStream wraps these
   * same bytes in a stream.
   */
  public byte[] toXmlBytes() {
    StringWriter w = new StringWriter();
    ReportHelper.writeReport(w, this);
    byte[] buf = null;
    try {
      buf = w.toString().getBytes("UTF-8");
    } catch (Exception ex) {
      // wont happen
      throw new RuntimeException(ex);
    }
    return buf;
  }

  /**
   * Creates empty row and column attribute lists, measures and filters when they are missing, sets
   * the report type to PIVOT when none is set, and creates storage attributes when none were
   * given. It then normalizes the flags and chart options and runs the upgrader. It is safe to
   * call more than once, because each step either checks for null first or writes back a value it
   * has just read.
   */
  public void ensureDefaults() {
    if (report.getColumnAttributes() == null) {
      report.setColumnAttributes(new Attributes());
    }
    if (report.getRowAttributes() == null) {
      report.setRowAttributes(new Attributes());
    }
    if (report.getMeasures() == null) {
      report.setMeasures(new Measures());
    }
    if (report.getFilters() == null) {
      report.setFilters(new Filters());
    }
    if (report.getReportTypeEnum() == null) {
      report.setReportTypeEnum(ReportTypeEnum.PIVOT);
    }
    if (commonStorageAttributes == null) {
      commonStorageAttributes = new CommonStorageAttributes();
    }
    // Each setter here receives the value its getter returns, so whatever the getter reports,
    // including any default it supplies for an unset value, becomes the stored value.
    report.setAutoRefresh(report.isAutoRefresh());
    report.setFreezeColumns(report.isFreezeColumns());
    report.setFreezeRows(report.isFreezeRows());

    // getChartOptions creates and attaches an empty ChartOptions when the report has none, so none
    // of these calls sees null.
    getChartOptions().setShowLegend(getChartOptions().isShowLegend());
    getChartOptions().setLegendSize(getChartOptions().getLegendSize());
    getChartOptions().setLegendColor(getChartOptions().getLegendColor());
    getChartOptions().setLegendBackgroundColor(
        getChartOptions().getLegendBackgroundColor());
    getChartOptions().setLegendStyle(getChartOptions().getLegendStyle());
    getChartOptions().setLegendPosition(getChartOptions().getLegendPosition());
    getChartOptions().setAutoRange(getChartOptions().isAutoRange());
    getChartOptions().setDisplayUnits(getChartOptions().getDisplayUnits());
    getChartOptions().setLineWidth(getChartOptions().getLineWidth());
    getChartOptions().setLineShape(getChartOptions().getLineShape());
    getChartOptions().setMaxValues(getChartOptions().getMaxValues());
    getChartOptions().setLabelColor(getChartOptions().getLabelColor());
    getChartOptions().setLabelSize(getChartOptions().getLabelSize());
    getChartOptions().setLabelStyle(getChartOptions().getLabelStyle());
    getChartOptions().setBackgroundFill(getChartOptions().getBackgroundFill());
    getChartOptions().setBackgroundColor(
        getChartOptions().getBackgroundColor());
    getChartOptions().setBackgroundColorEnd(
        getChartOptions().getBackgroundColorEnd());
    getChartOptions().setMaxChartsPerRow(
        getChartOptions().getMaxChartsPerRow());
    getChartOptions().setLabelFontFamily(
        getChartOptions().getLabelFontFamily());
    getChartOptions().setLegendFontFamily(
        getChartOptions().getLegendFontFamily());
    // Runs after the containers above are created, so the report passed to the upgrader has
    // non-null attribute, measure and filter containers.
    ReportUpgrader.upgrade(report);
  }

  public List<Attribute> getRowAttributes() {
    return report.getRowAttributes().getAttribute();
  }

  /**
   * Returns the first attribute, in list order, whose formula equals name exactly, or null when no
   * attribute matches.
   */
  public Attribute findRowAttribute(String name) {
    for (Attribute a : getRowAttributes()) {
      if (a.getFormula().equals(name)) {
        return a;
      }
    }
    return null;
  }

  public boolean hasRowAttribute(String name) {
    return (findRowAttribute(name) != null);
  }

  /**
   * There is no duplicate check: adding a formula that is already present leaves two entries, and
   * findRowAttribute returns the earlier one.
   */
  public Attribute addRowAttribute(Attribute nat) {
    getRowAttributes().add(nat);
    return nat;
  }

  /**
   * The new attribute has only its formula set before it is appended to the end of the row list.
   */
  public Attribute createRowAttribute(String name) {
    Attribute n = new Attribute();
    n.setFormula(name);
    return addRowAttribute(n);
  }

  public List<Attribute> getColumnAttributes() {
    return report.getColumnAttributes().getAttribute();
  }

  /**
   * Uses the same first-match rule as findRowAttribute, applied to the column list.
   */
  public Attribute findColumnAttribute(String name) {
    for (Attribute a : getColumnAttributes()) {
      if (a.getFormula().equals(name)) {
        return a;
      }
    }
    return null;
  }

  public boolean hasColumnAttribute(String name) {
    return (findColumnAttribute(name) != null);
  }

  /**
   * There is no duplicate check here either; a repeated formula gives two column entries.
   */
  public Attribute addColumnAttribute(Attribute nat) {
    getColumnAttributes().add(nat);
    return nat;
  }

  public Attribute createColumnAttribute(String name) {
    Attribute n = new Attribute();
    n.setFormula(name);
    return addColumnAttribute(n);
  }

  /**
   * Only CHART reports drop measures flagged hideInChart. Every other report type returns all
   * measures in stored order, in a new list that callers may change freely.
   */
  public List<Measure> getVisibleMeasures() {
    List<Measure> visibleList = new ArrayList<Measure>();
    for (Measure m : getMeasures2()) {
      if ((getReportTypeEnum() == ReportTypeEnum.CHART) && m.isHideInChart()) {
        continue;
      }
      visibleList.add(m);
    }
    return visibleList;
  }

  /**
   * Returns the report's own measure list, so changes made to it bypass the validation in
   * addMeasure.
   */
  public List<Measure> getMeasures2() {
    return report.getMeasures().getMeasure();
  }

  /**
   * Add the given list of measures to the report.
   */
  public void addMeasures(List<Measure> measures) {
    // Measures are added in list order; if one fails validation, the measures before it stay added
    // and the rest are skipped.
    for (Measure measure : measures) {
      addMeasure(measure);
    }
  }

  /**
   * Add the given measure to the report.
   * 
   * @param measure
   *          the measure to add to the report
   */
  public void addMeasure(Measure measure) {
    // Checks the field each measure type requires before appending, so a measure that fails leaves
    // the list unchanged. For the four summary types, a facet that summarizes across LABEL also
    // needs a break attribute formula; for example, RSUM across LABEL with a null break formula is
    // rejected. A null measure type makes the switch itself throw NullPointerException.
    switch (measure.getMeasureTypeEnum()) {
    case VALUE:
      if (measure.getFormula() == null) {
        throw new IllegalArgumentException("Illegal VALUE measure definition.");
      }
      break;
    case EXPRESSION:
      if ((measure.getExpression() == null)) {
        throw new IllegalArgumentException(
            "Illegal EXPRESSION measure definition.");
      }
      break;
    case TREND:
      if ((measure.getTrendFacet() == null)) {
        throw new IllegalArgumentException("Illegal TREND measure definition.");
      }
      break;
    case PCTOF:
    case RSUM:
    case PCTRSUM:
    case RANK: {
      SummaryFacet facet = measure.getSummaryFacet();
      if (facet == null) {
        throw new IllegalArgumentException(
            "Illegal SUMMARY measure definition.");
      } else if (facet.getSummaryAcrossEnum() != null
          && facet.getSummaryAcrossEnum() == SummaryAcrossEnum.LABEL
          && facet.getBreakAttributeFormula() == null) {
        throw new IllegalArgumentException(
            "Summary metric break by field, but break field is NULL");
      }
      break;
    }
    default:
      throw new IllegalStateException("Unknown measure type: "
          + measure.getMeasureTypeEnum());
    }
    report.getMeasures().getMeasure().add(measure);
  }

  public String getCube() {
    return report.getCube();
  }

  public void setCube(String value) {
    // Setting the cube clears rows, columns and measures; filters and the other report settings
    // are left as they are.
    report.setCube(value);
    reset();
  }

  /**
   * Package-private; it empties the three lists in place rather than replacing their containers.
   */
  void reset() {
    getRowAttributes().clear();
    getColumnAttributes().clear();
    report.getMeasures().getMeasure().clear();
  }

  public boolean isShowSubTotals() {
    return report.isShowSubTotals();
  }

  public void setShowSubTotals(boolean val) {
    report.setShowSubTotals(val);
  }

  public boolean isShowColumnGrandTotal() {
    return report.isShowColumnGrandTotal();
  }

  public void setShowColumnGrandTotal(boolean val) {
    report.setShowColumnGrandTotal(val);
  }

  public boolean isShowRowGrandTotal() {
    return report.isShowRowGrandTotal();
  }

  public void setShowRowGrandTotal(boolean val) {
    report.setShowRowGrandTotal(val);
  }

  public boolean isShowEmptyCells() {
    return report.isShowEmptyCells();
  }

  public void setShowEmptyCells(boolean val) {
    report.setShowEmptyCells(val);
  }

  public String getEmptyCellDisplay() {
    return report.getEmptyCellDisplay();
  }

  public boolean isUseNonVisualTotals() {
    return report.isUseNonVisualTotals();
  }

  public void setUseNonVisualTotals(boolean val) {
    report.setUseNonVisualTotals(val);
  }

  public Measure createMeasure(String name) {
    Measure nm = new Measure();
    nm.setFormula(name);
    // Each call produces a distinct id from a random UUID passed through
    // MdxBuilder.buildMeasureRef, so findMeasureById can tell apart two measures that share a
    // formula.
    nm.setId(MdxBuilder.buildMeasureRef(UUID.randomUUID().toString()));
    addMeasure(nm);
    return nm;
  }

  /**
   * Turns the aggregate flag off and the sum flag on, then puts the break formula, the
   * non-visual-totals flag and the across mode into a new facet. addMeasure rejects the pairing of
   * LABEL with a null breakFormula before anything is added.
   */
  public Measure createSummaryMeasure(String name,
      MeasureTypeEnum measureTypeEnum, SummaryAcrossEnum saEnum,
      String breakFormula, boolean isUseNonVisualTotals) {
    Measure nm = new Measure();
    nm.setShowAggregate(false);
    nm.setShowSum(true);
    nm.setFormula(name);
    nm.setId(MdxBuilder.buildMeasureRef(UUID.randomUUID().toString()));
    nm.setMeasureTypeEnum(measureTypeEnum);
    SummaryFacet facet = new SummaryFacet();
    facet.setBreakAttributeFormula(breakFormula);
    facet.setUseNonVisualTotals(isUseNonVisualTotals);
    facet.setSummaryAcrossEnum(saEnum);
    nm.setSummaryFacet(facet);
    addMeasure(nm);
    return nm;
  }

  /**
   * The count is stored as a BigInteger, so for example 10 becomes BigInteger 10. The new filter
   * is appended even if a filter with the same formula already exists.
   */
  public void addTopBottomFilter(String formula, String fieldFormula,
      TopBottomEnum topBottomType, int count) {
    TopBottom topBottom = new TopBottom();
    topBottom.setFormula(fieldFormula);
    topBottom.setCount(BigInteger.valueOf(count));
    topBottom.setType(topBottomType);
    Filter filter = new Filter();
    filter.setFormula(formula);
    filter.setTopBottom(topBottom);
    addFilter(filter);
  }

  @Override
  public String toString() {
    // Marshals the full record to XML. If that fails, the error is logged and whatever text was
    // written so far, possibly an empty string, is returned instead of an exception being thrown.
    StringWriter sw = new StringWriter();
    try {
      XmlBinder b = XmlBinder.reportRecordBinder();
      b.wrap(toReportRecord());
      b.marshalToWriter(sw);
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
    }
    return sw.toString();
  }

  /**
   * Collects the enabled flags in the fixed order AGG, SUM, AVG, CNT, MAX, MIN, and
   * getAggregationFor depends on that order. For example, a measure with sum and max enabled
   * yields [SUM, MAX], and a measure with no flags enabled yields an empty list.
   */
  public static List<AggregateType> getAggregations(Measure measure) {
    List<AggregateType> aggTypes = new ArrayList<AggregateType>();
    if (measure.isShowAggregate()) {
      aggTypes.add(AggregateType.AGG);
    }
    if (measure.isShowSum()) {
      aggTypes.add(AggregateType.SUM);
    }
    if (measure.isShowAverage()) {
      aggTypes.add(AggregateType.AVG);
    }
    if (measure.isShowCount()) {
      aggTypes.add(AggregateType.CNT);
    }
    if (measure.isShowMax()) {
      aggTypes.add(AggregateType.MAX);
    }
    if (measure.isShowMin()) {
      aggTypes.add(AggregateType.MIN);
    }
    return aggTypes;
  }

  public Report getReport() {
    return report;
  }

  public ReportTypeEnum getReportTypeEnum() {
    return this.report.getReportTypeEnum();
  }

  public void setReportTypeEnum(ReportTypeEnum val) {
    this.report.setReportTypeEnum(val);
  }

  /**
   * Calling this adds an empty ChartOptions to the report when none is present, so the result is
   * never null, and even a read changes the report.
   */
  public ChartOptions getChartOptions() {
    ChartOptions options = this.report.getChartOptions();
    if (options == null) {
      options = new ChartOptions();
      this.report.setChartOptions(options);
    }
    return options;
  }

  /**
   * Reports HORIZONTAL_BAR when no chart type is set, but does not store that value.
   */
  public ChartTypeEnum getChartType() {
    ChartOptions options = getChartOptions();
    if (options.getChartType() == null) {
      return ChartTypeEnum.HORIZONTAL_BAR;
    }
    return options.getChartType();
  }

  public void setChartType2(ChartTypeEnum ct) {
    getChartOptions().setChartType(ct);
  }

  public boolean isShowMultiChart() {
    return getChartOptions().isShowMultiChart();
  }

  public void setShowMultiChart2(boolean val) {
    getChartOptions().setShowMultiChart(val);
  }

  public List<Filter> getFilters() {
    return report.getFilters().getFilter();
  }

  /**
   * Returns the first filter whose formula equals name exactly, or null when the list is empty or
   * no filter matches.
   */
  public Filter findFilter(String name) {
    List<Filter> list = getFilters();
    if ((list != null) && (list.size() > 0)) {
      Filter ret = null;
      for (Filter f : list) {
        if (f.getFormula().equals(name)) {
          ret = f;
          break;
        }
      }
      return ret;
    }
    return null;
  }

  public void addFilter(Filter filter) {
    report.getFilters().getFilter().add(filter);
  }

  /**
   * Returns the first condition of the given filter.
   */
  public static Condition getFirstCondition(Filter f) {
    // Assumes the filter has at least one condition: a null container leads to
    // NullPointerException and an empty list to IndexOutOfBoundsException.
    return f.getConditions().getCondition().get(0);
  }

  /**
   * Compares only the first segment of each filter's formula, as returned by
   * MdxBuilder.getFirstSegment, so every filter sharing that segment is returned, in list order.
   */
  public List<Filter> getFilters(String filterFormula) {
    List<Filter> ret = new ArrayList<Filter>();
    for (Filter f : getFilters()) {
      String levelName = MdxBuilder.getFirstSegment(f.getFormula());
      if (levelName.equals(filterFormula)) {
        ret.add(f);
      }
    }
    return ret;
  }

  public static boolean hasPredicates(Filter f) {
    return ((f.getPredicates() != null) && f.getPredicates().getPredicate()
        .size() > 0);
  }

  /**
   * Builds a new record from the report, the storage attributes and, when present, the UI
   * attributes. Execution mode, format, enabled flag, current source and parameter values are not
   * carried over.
   */
  public ReportRecord toReportRecord() {
    ReportRecord rec = new ReportRecord();
    rec.setCommonStorageAttributes(commonStorageAttributes);
    rec.setReport(report);
    if (uiAttributes != null) {
      rec.getUiAttributes().addAll(uiAttributes);
    }
    return rec;
  }

  public CommonStorageAttributes getCommonStorageAttributes() {
    return commonStorageAttributes;
  }

  public void setCommonStorageAttributes(
      CommonStorageAttributes commonStorageAttributes) {
    this.commonStorageAttributes = commonStorageAttributes;
  }

  /**
   * A null argument leaves the existing path or description unchanged, so each can be updated on
   * its own.
   */
  public void setStoragePathAndDescription(Path path, String desc) {
    if (path != null) {
      commonStorageAttributes.setPath(path);
    }
    if (desc != null) {
      commonStorageAttributes.setDescription(desc);
    }
  }

  /**
   * Converts the stored XML calendar using the JVM's default time zone and locale, and returns
   * null when no creation time is recorded.
   */
  public static Date getCreatedDate(CommonStorageAttributes commonStorageAttributes) {
    XMLGregorianCalendar xmlDate = commonStorageAttributes.getCreated();
    return (xmlDate == null) ? null : xmlDate.toGregorianCalendar(
        TimeZone.getDefault(), Locale.getDefault(), null).getTime();
  }

  /**
   * Uses the same conversion as getCreatedDate, applied to the update timestamp.
   */
  public static Date getUpdatedDate(
      CommonStorageAttributes commonStorageAttributes) {
    XMLGregorianCalendar xmlDate = commonStorageAttributes.getUpdate();
    return (xmlDate == null) ? null : xmlDate.toGregorianCalendar(
        TimeZone.getDefault(), Locale.getDefault(), null).getTime();
  }

  public String getDescription() {
    return (commonStorageAttributes.getDescription() == null) ? "" : commonStorageAttributes
        .getDescription();
  }

  /**
   * Returns an empty string when no path is stored; otherwise it returns the path's folder, which
   * may itself be null.
   */
  public String getFolder() {
    return (commonStorageAttributes.getPath() == null) ? "" : commonStorageAttributes
        .getPath().getFolder();
  }

  /**
   * A missing path, a null name or a name that is blank after trimming, such as "  ", all give
   * "Unsaved Report".
   */
  public String getTitle() {
    String title = null;
    if (commonStorageAttributes.getPath() != null) {
      title = commonStorageAttributes.getPath().getName();
    }
    if (title == null || title.trim().length() == 0) {
      title = "Unsaved Report";
    }
    return title;
  }

  public boolean hasRowAttributes() {
    return !getRowAttributes().isEmpty();
  }

  /**
   * When the filter has no predicates container, a new empty list is returned, and adding to that
   * list does not change the filter.
   */
  public static List<Predicate> getPredicates(Filter filter) {
    if (filter.getPredicates() == null) {
      return new ArrayList<Predicate>();
    }
    return filter.getPredicates().getPredicate();
  }

  /**
   * Uses the same fallback as getPredicates: a new list that is detached from the filter.
   */
  public static List<Condition> getConditions(Filter filter) {
    if (filter.getConditions() == null) {
      return new ArrayList<Condition>();
    }
    return filter.getConditions().getCondition();
  }

  /**
   * Is this a Time-Based attribute?
   */
  public static boolean isTimeAttribute(AttributeTypeEnum attributeTypeEnum) {
    // Returns true only for the six TIME_ types listed; null or any other type gives false.
    return ((attributeTypeEnum == AttributeTypeEnum.TIME_YEAR)
        || (attributeTypeEnum == AttributeTypeEnum.TIME_QUARTER)
        || (attributeTypeEnum == AttributeTypeEnum.TIME_MONTH)
        || (attributeTypeEnum == AttributeTypeEnum.TIME_WEEK)
        || (attributeTypeEnum == AttributeTypeEnum.TIME_DATE) 
        || (attributeTypeEnum == AttributeTypeEnum.TIME_CYCLICAL));
  }

  /**
   * Returns the text of the first display label, or null when the measure has no labels container;
   * an existing but empty container makes get(0) throw.
   */
  public static String getMeasureDisplayLabel(Measure m, String localeCode) {
    if (m.getDisplayLabels() != null) {
      DisplayLabel displayLabel = m.getDisplayLabels().getDisplayLabel().get(0);
      return displayLabel.getLabel();
    } else {
      return null;
    }
  }

  /**
   * Uses the same first-label rule as getMeasureDisplayLabel, applied to an attribute.
   */
  public static String getAttributeDisplayLabel(Attribute a, String localeCode) {
    if (a.getDisplayLabels() != null) {
      DisplayLabel displayLabel = a.getDisplayLabels().getDisplayLabel().get(0);
      return displayLabel.getLabel();
    } else {
      return null;
    }
  }

  public ExecutionMode getExecutionMode() {
    return executionMode;
  }

  public void setExecutionMode(ExecutionMode executionMode) {
    this.executionMode = executionMode;
  }

  public ReportFormatType getFormatType() {
    return formatType;
  }

  public void setFormatType(ReportFormatType formatType) {
    this.formatType = formatType;
  }

  public ReportTimer getCacheHelper() {
    return cacheHelper;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setCurrentSource(String dataSource) {
    this.currentSource = dataSource;
  }

  public String getCurrentSource() {
    return this.currentSource;
  }

  /**
   * Returns one of the aggregations for a Formula - the first on the list.
   */
  public AggregateType getAggregationFor(String formula) {
    // A measure matches on either its formula or its id, and the first matching measure with any
    // flag enabled decides the result. The result is AGG when nothing matches, for example for an
    // unknown formula or for matching measures with every flag off.
    for (Measure m : this.getReport().getMeasures().getMeasure()) {
      if (formula.equals(m.getFormula()) || formula.equals(m.getId())) {
        List<AggregateType> aggs = getAggregations(m);
        if (aggs.size() > 0) {
          return aggs.get(0);
        }
      }
    }
    return AggregateType.AGG;
  }

  /**
   * Takes the union over visible measures only, so in a CHART report the measures hidden in the
   * chart contribute no types.
   */
  public EnumSet<AggregateType> getAllAggregations() {
    EnumSet<AggregateType> aggTypes = EnumSet.noneOf(AggregateType.class);
    for (Measure m : getVisibleMeasures()) {
      aggTypes.addAll(getAggregations(m));
    }
    return aggTypes;
  }

  /**
   * Scans the measures in list order and returns the first whose id equals id, or null when none
   * does.
   */
  public Measure findMeasureById(String id) {
    for (Measure m : getMeasures2()) {
      if (m.getId().equals(id)) {
        return m;
      }
    }
    return null;
  }

  public List<UIAttributes> getUiAttributes() {
    return uiAttributes;
  }

  public void setUiAttributes(List<UIAttributes> uiAttributes) {
    this.uiAttributes = uiAttributes;
  }

  public String getCatalog() {
    return getReport().getCatalog();
  }

  /**
   * Like setCube, changing the catalog clears rows, columns and measures.
   */
  public void setCatalog(String value) {
    getReport().setCatalog(value);
    reset();
  }
  
  /**
   * Associates the given value with the specified parameter name.
   * @param parameterName the name of the parameter
   * @param value the value of the parameter to associate with the name
   */
  public void setParameterValue(final String parameterName, final String value) {
    // A later call with the same name replaces the earlier value; these values are not written
    // into the record returned by toReportRecord.
    parameterValues.put(parameterName, value);
  }

  /**
   * Get the value for the given parameter.
   * @param parameterName the name of the parameter
   * @return the value of the parameter
   */
  public String getParameterValue(final String parameterName) {
    return parameterValues.get(parameterName);
  }
  
  /**
   * Get a description for each parameter specified in this report.
   * @return a map keyed by parameter name to a description.
   */
  public Map<String, ParameterDescriptor> getParameters() {
    // Builds a descriptor through ReportHelper.buildPredicateFilter for each filter predicate
    // whose parameter name is non-empty. When two descriptors share a name, the one built later,
    // in filter and then predicate order, replaces the earlier one.
    Map<String, ParameterDescriptor> parameters = new HashMap<String, ParameterDescriptor>();
    
    for (Filter filter : getFilters()) {
      for (Predicate predicate : getPredicates(filter)) {
        if (StringUtils.isEmpty(predicate.getParameterName())) {
          continue;
        }
        ParameterDescriptor desc = ReportHelper.buildPredicateFilter(filter.getFormula(), predicate);
        parameters.put(desc.getName(), desc);
      }
    }
    
    return parameters;
  }
  
  public boolean isShowDrillLinks() {
    return report.isShowDrillLinks();
  }

  public FormatShortcutEnum getFormatShortcut(Measure measure) {
    // Returns NONE both for a null measure and for a measure with no number format.
    if (measure == null) return FormatShortcutEnum.NONE;
    NumberFormat nf = measure.getNumberFormat();
    if (nf != null) {
      return nf.getFormatShortcut();
    }
    return FormatShortcutEnum.NONE;
  }

}
