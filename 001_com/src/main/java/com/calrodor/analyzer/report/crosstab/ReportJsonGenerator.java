/*
 * Turns an OLAP query result into a chart-ready JSON document with "model", "layout", "cols" and
 * "rows" sections, plus "colors" and "formatStrings" when metadata is included. The constructor
 * does the work in a fixed order. It filters summary series, builds the PivotLayout, loads series
 * colors from a plugin bean, then feeds every measure cell into a CrossTabIndex through addCell,
 * which caps distinct keys at settings.maxValues. Finally it collects latitude/longitude level
 * properties. writeJson later reads this state, writing each grid2 row tuple as a JSON column and
 * each grid2 column tuple as a JSON row, preceded by a status message inside a comment.
 */
package com.calrodor.analyzer.report.crosstab;

import com.calrodor.analyzer.report.QueryResultInfo;
import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.report.ReportLevel;
import com.calrodor.analyzer.report.mdx.CustomMemberProperty;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.report.mdx.MemberComparator;
import com.calrodor.analyzer.schema.AttributeHelp;
import com.calrodor.analyzer.schema.DurationEnum;
import com.calrodor.analyzer.schema.HierarchyInfo;
import com.calrodor.analyzer.schema.LevelInfo;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.ChartDisplayUnits;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.MeasureTypeEnum;
import com.calrodor.analyzer.schema.report.Message;
import com.calrodor.analyzer.schema.report.MessageType;
import com.calrodor.analyzer.schema.report.SortOrderEnum;
import com.calrodor.analyzer.service.ChartSettings;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.util.ReportUtil;
import com.calrodor.analyzer.xml.util.XMLUtil;
import com.calrodor.commons.dsc.DscContentFactory;
import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.params.AParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.olap4j.Cell;
import org.olap4j.OlapException;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.Property;
import org.pentaho.platform.api.engine.IContentGenerator;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IPluginManager;
import org.pentaho.platform.engine.core.output.SimpleOutputHandler;
import org.pentaho.platform.engine.core.solution.SimpleParameterProvider;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.util.messages.LocaleHelper;

public class ReportJsonGenerator extends CellRenderer {
  /**
   * Chart settings for this request; maxValues is the per-dimension cap applied in addCell, and
   * the display-unit fields drive the scaling in getNumber.
   */
  final ChartSettings settings;
  /**
   * Set by addCell whenever a cell is dropped by one of the maxValues caps; writeJson then reports
   * a warning instead of success.
   */
  boolean limitExceeded = false;

  int maxSelectionCount;
  List<Measure> measures = new ArrayList<>();
  PentahoDscContent dscContent;
  QueryResultInfo[] rowSeries;
  QueryResultInfo[] colSeries;

  private static final long serialVersionUID = -7530992939730387611L;

  /**
   * Index of accepted cells keyed by row and column tuples; filled by buildGrid and read by every
   * JSON builder.
   */
  private CrossTabIndex grid2;
  private PivotLayout layout;

  /**
   * Maps each accepted row key to the unique keys of the column tuples already accepted for it;
   * its key count is the distinct-row-key count checked against maxValues.
   */
  private Map<String, Set<String>> seenRowKeys = new HashMap<>();
  /**
   * Maps each row key to the column keys already accepted for it, checked against maxValues in the
   * third cap of addCell.
   */
  private Map<String, Set<String>> seenColKeys = new HashMap<>();

  private static final String TYPE_STRING = "string";
  private static final String TYPE_NUMBER = "number";

  /**
   * Generic currency sign that DecimalFormatSymbols returns when a locale has no specific
   * currency; buildNumberFormatJson uses it to detect that case.
   */
  static final char CURRENCY_SIGN = '\u00A4';

  /**
   * Two-level cache: level unique name to an object mapping member key to a "#rrggbb" or raw color
   * string; filled by cacheColors during buildGrid.
   */
  private JSONObject colors = new JSONObject();
  /**
   * Latitude/longitude properties per row-attribute formula, built once by buildLevelProperties;
   * only row attribute formulas are keys.
   */
  private Map<String, List<Property>> levelProperties = new HashMap<>();

  /**
   * Series colors for this report's color key; never null once loadChartSeriesColors has run,
   * which must happen before buildGrid reads it through cacheColors.
   */
  private JSONObject seriesColorsJson;
  private MemberComparator memberComparator;

  /**
   * Measure id to format mask, first one seen wins; buildNumberFormatJson also adds locale
   * separator and currency entries here.
   */
  private JSONObject formatStrings = new JSONObject();

  /**
   * When false, output omits ids, labels, types, colors and format strings; the grid and color
   * caches are still built in full.
   */
  private boolean includeMetadata = true;

  public ReportJsonGenerator(ReportGrid grid, AnalysisAreaManager areaManager) {
    super(grid, areaManager);
    memberComparator = MemberComparator.newInstance(grid.getContext());
    settings = new ChartSettings(-1, -1, grid.getRequest());
    dscContent = DscContentFactory.createContent(new AParam(ReportJsonGenerator.class));
    maxSelectionCount = appContext.getIntProperty("filter.selection.max.count", 1000);
    measures = reportDef.getMeasures();
    rowSeries = filterOutSummaries(grid.getRows());
    colSeries = filterOutSummaries(grid.getColumns());
    layout = new PivotLayout(grid, this);
    // Must run before buildGrid, because addCell calls cacheColors, which reads seriesColorsJson.
    loadChartSeriesColors();
    buildGrid();
    // Runs after the layout exists, since it walks the layout's row attributes and resolves their
    // report levels.
    buildLevelProperties();
  }

  /**
   * Create a report generator.
   * 
   * @param includeMetadata If false, do not include metadata information
   *          (caption, color).
   */
  protected ReportJsonGenerator(ReportGrid grid, AnalysisAreaManager areaManager,
      boolean includeMetadata) {
    this(grid, areaManager);
    // Assigned after this(...) has already built the grid; that is harmless because grid
    // construction never reads the flag.
    this.includeMetadata = includeMetadata;
  }

  /**
   * Adds one cell per measure row series and column series pair, using the column's position as
   * the row tuple's sort index; with no column series each row is added once with a null column
   * and index 0. When the grid is empty every row series is taken. prepare() is called once at the
   * end so later lookups by index work.
   */
  private CrossTabIndex buildGrid() {
    grid2 = new CrossTabIndex(grid.getContext());

    for (QueryResultInfo rowInfo : rowSeries) {
      if (grid.isEmpty() || layout.isMeasure(rowInfo)) {
        if (colSeries != null) {
          int length = colSeries.length;
          for (int i =0; i < length; i++) {
            QueryResultInfo colInfo = colSeries[i];
            addCell(rowInfo, colInfo, i);
          }
        } else {
          addCell(rowInfo, null , 0);
        }
      }
    }
    grid2.prepare();
    return grid2;
  }

  /**
   * Applies three caps before adding a cell: the number of distinct row keys, the column unique
   * keys per row key, and the column keys per row key. For example, with maxValues 2 and row keys
   * A and B already seen, a cell for row key C is dropped and limitExceeded is set, while further
   * cells for A are still accepted until one of A's own sets reaches 2.
   */
  private void addCell(QueryResultInfo rowInfo, QueryResultInfo colInfo, int index) {
    MemberTuple columnTuple = layout.getColumnTuple(rowInfo, colInfo);
    MemberTuple rowTuple = layout.getRowTuple(rowInfo, colInfo);
    // The sort index must be set before the keys are derived, in case the layout uses it in them.
    rowTuple.setSortIndex(index);

    String rowKey = layout.getRowKey(rowTuple);
    String colKey = layout.getColumnKey(rowTuple);
    String uniqueKey = columnTuple.getUniqueKey();

    if (seenRowKeys.size() >= settings.maxValues && !seenRowKeys.containsKey(rowKey)) {
      limitExceeded = true;
      return;
    }

    // The sets are created before the checks below but filled only after grid2.addCell, so a
    // dropped cell leaves no key behind.
    Set uniqueKeys = seenRowKeys.get(rowKey);
    if (uniqueKeys == null) {
      uniqueKeys = new HashSet<>();
      seenRowKeys.put(rowKey, uniqueKeys);
    }

    if (uniqueKeys.size() >= settings.maxValues && !uniqueKeys.contains(uniqueKey)) {
      limitExceeded = true;
      return;
    }

    Set columnKeys = seenColKeys.get(rowKey);
    if (columnKeys == null) {
      columnKeys = new HashSet<>();
      seenColKeys.put(rowKey, columnKeys);
    }

    if (columnKeys.size() >= settings.maxValues && !columnKeys.contains(colKey)) {
      limitExceeded = true;
      return;
    }

    cacheColors(columnTuple);
    cacheColors(rowTuple);

    SortOrderEnum sortOrder = getSortOrder(rowInfo);
    // Infinite or NaN values are stored as null, so the cell later writes a JSON null value.
    Number number = getNumber(rowInfo, colInfo);
    grid2.addCell(
        checkFinite(number),
        columnTuple,
        rowTuple,
        sortOrder,
        getCell(rowInfo, colInfo));

    uniqueKeys.add(uniqueKey);
    columnKeys.add(colKey);

    putFormatString(rowInfo, colInfo);
  }

  /**
   * Records the format string of the cell's measure under its id the first time the measure is
   * seen; cells without a measure are skipped. For percent-of measures a "%" is escaped, so a mask
   * of "0.0%" is stored as "0.0\%".
   */
  private void putFormatString(QueryResultInfo rowInfo, QueryResultInfo colInfo) {
    try {

      Measure measure = getMeasureForCell(rowInfo);
      if (measure == null) {
        return;
      }

      if (formatStrings.optString(measure.getId(), null) != null) {
        return;
      }

      if (measure.getMeasureTypeEnum() == MeasureTypeEnum.PCTOF) {
        formatStrings.put(measure.getId(), getFormatString(rowInfo, colInfo).replace("%", "\\%"));
      } else {
        formatStrings.put(measure.getId(), getFormatString(rowInfo, colInfo));
      }

    } catch (JSONException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Looks up a configured color by series key, then by member key; it returns null when either is
   * absent.
   */
  private String getChartSeriesColor(String seriesKey, String memberKey) {
    JSONObject json = seriesColorsJson.optJSONObject(seriesKey);
    if (json != null) {
      return json.optString(memberKey, null);
    }
    return null;
  }

  /**
   * Only VALUE measures get a color, taken first from the series colors under the measures level
   * key and then from the measure help. The result is normalized by joinWithAnd.
   */
  private String getMeasureColor(Measure measure) {
    if (measure.getMeasureTypeEnum() == MeasureTypeEnum.VALUE) {
      String uniqueName = measure.getFormula();

      String colorExpression = getChartSeriesColor("[Measures].[MeasuresLevel]", uniqueName);
      if (colorExpression == null) {
        colorExpression = helpGenerator.getMeasureHelp(reportDef.getCube(), uniqueName).getColor();
      }

      return joinWithAnd(colorExpression);
    } else {
      return null;
    }
  }

  /**
   * Measure members are colored through their report measure; other members are looked up by level
   * unique name and member unique name, falling back to the member's chart-series-color property.
   */
  private String getMemberColor(Member member) {
    Measure measure = getMeasure(member);
    if (measure != null) {
      return getMeasureColor(measure);
    } else {
      String uniqueName = member.getLevel().getUniqueName();
      String memberKey = member.getUniqueName();

      String colorExpression = getChartSeriesColor(uniqueName, memberKey);
      if (colorExpression == null) {
        colorExpression = ReportUtil.getFormattedProperty(member, CustomMemberProperty.CHART_SERIES_COLOR);
      }

      return joinWithAnd(colorExpression);
    }
  }

  /**
   * Caches at most one color per level and member key, keeping the first found; members with no
   * color are not stored, so they are looked up again on each later tuple. Measure members are
   * skipped when the grid is empty.
   */
  private void cacheColors(MemberTuple tuple) {
    try {
      for (Member member : tuple.getMembers()) {
        if (MDXParseUtil.isMeasure(member) && grid.isEmpty()) {
          continue;
        }

        String uniqueName = member.getLevel().getUniqueName();

        JSONObject levelColors = colors.optJSONObject(uniqueName);
        String memberKey = getMemberKey(member);

        if ((levelColors != null ? levelColors.optString(memberKey, null) : null) != null) {
          continue;
        }

        String formattedValue = getMemberColor(member);

        if (formattedValue == null) {
          continue;
        }

        if (levelColors == null) {
          levelColors = new JSONObject();
          colors.put(uniqueName, levelColors);
        }
        levelColors.put(memberKey, formattedValue);
      }
    } catch (JSONException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Decimal integer strings are treated as BGR and rewritten as hex RGB. For example "255" is
   * 0x0000FF; swapping bytes gives 0xFF0000, which is written as "#ff0000". Null, values starting
   * with "#" and non-integers are returned unchanged.
   */
  private String joinWithAnd(String formattedValue) {
    if (formattedValue != null && !formattedValue.startsWith("#")) {
      try {
        // numeric colors: swap the red and blue bytes and write as #rrggbb
        int color = Integer.parseInt(formattedValue);

        int offset = (color & 0xff) << 16 | color & 0xff00 | (color & 0xff0000) >> 16;
        formattedValue = String.format("#%1$06x", offset);

      } catch (NumberFormatException ex) {
        // ignore
      }
    }
    return formattedValue;
  }

  /**
   * Resolves positional indexes to tuples first because grid2 stores cells by tuple; the indexes
   * are valid only after buildGrid has called prepare.
   */
  CellEntry getResultCell(int rowIndex, int colIndex) {
    MemberTuple rowTuple = grid2.getRow(rowIndex);
    MemberTuple colTuple = grid2.getColumn(colIndex);

    return grid2.getCell(rowTuple, colTuple);
  }

  MemberTuple getRowTuple(int index) {
    return grid2.getRow(index);
  }

  /**
   * Measures placed in the "y" or "measuresLine" slot use the secondary display units; all others
   * use the primary units.
   */
  public ChartDisplayUnits getDisplayUnits(Measure measure) {
    String gembarId = measure.getGembarId();
    if ("y".equals(gembarId) || "measuresLine".equals(gembarId)) {
      return settings.displayUnitsSecondary;
    } else {
      return settings.displayUnits;
    }
  }

  /**
   * Any failure while writing is rethrown as IllegalStateException, and in that case
   * logReportDebug is not reached.
   */
  public void writeReport(Writer out) throws IOException {
    try {
      writeJson(out);
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
    logReportDebug();
  }

  /**
   * Returns the field's "p" object, creating and attaching an empty one when the key is absent, so
   * callers can add color, geoRole or unit entries in place.
   */
  private JSONObject getOrCreateParams(JSONObject field) throws JSONException {
    JSONObject p = null;
    if (field.has("p")) {
      p = field.getJSONObject("p");
    }
    if (p == null) {
      p = new JSONObject();
      field.put("p", p);
    }
    return p;
  }

  /**
   * "attr" is always written; id, label, type, data requirement and geoRole are written only with
   * metadata.
   */
  private JSONObject attributeToJson(Attribute attribute) throws JSONException {
    String formula = attribute.getFormula();

    JSONObject json = new JSONObject();
    json.put("attr", formula);

    if (includeMetadata) {
      json.put("id", formula);
      json.put("label", getAttributeLabel(formula, false));
      json.put("type", TYPE_STRING);

      JSONArray dataReq = new JSONArray();

      JSONObject dataReqObj = new JSONObject();
      dataReqObj.put("id", attribute.getGembarId());
      dataReqObj.put("level", formula);
      dataReq.put(dataReqObj);

      json.put("dataReq", dataReq);

      AttributeHelp help = helpGenerator.getAttributeHelp(reportDef.getCube(), formula);
      if (help.getGeoRole() != null) {
        json.put("geoRole", help.getGeoRole());
      }

    }

    return json;
  }

  /**
   * Lists one requirement per tuple attribute, then one for the tuple's measure when the grid is
   * not empty. That last step expects the tuple to carry a measure known to the grid.
   */
  private JSONArray buildDataReq(MemberTuple tuple) throws JSONException {
    JSONArray dataReq = new JSONArray();

    for (Attribute attribute : tuple.getAttributes()) {
      JSONObject obj = new JSONObject();
      obj.put("id", attribute.getGembarId());
      obj.put("level", attribute.getFormula());
      dataReq.put(obj);
    }

    if (!grid.isEmpty()) {
      Member measure = tuple.getMeasure();
      Measure m = grid.getMeasure(measure.getUniqueName());

      JSONObject obj = new JSONObject();
      obj.put("id", m.getGembarId());
      obj.put("level", measure.getLevel().getUniqueName());
      dataReq.put(obj);
    }
    return dataReq;
  }

  /**
   * Describes one grid2 row tuple as a numeric JSON column. The measure member's key goes to
   * "attr" and the other member keys to "c". The id and label join the member keys and captions
   * with "~" and escape double quotes; for example, a year member followed by measure m1 yields
   * the id "[Years].[2020]~m1". It returns null when the tuple has no data requirements.
   */
  private JSONObject seriesToJson(MemberTuple tuple) throws JSONException {
    JSONArray dataReq = buildDataReq(tuple);

    if (dataReq.length() == 0) {
      return null;
    }

    JSONObject json = new JSONObject();

    JSONArray c = null;
    StringBuilder idBuilder = null;
    StringBuilder labelBuilder = null;

    boolean oneAttribute = true;
    if (includeMetadata) {
      idBuilder = new StringBuilder();
      labelBuilder = new StringBuilder();
    }

    for (Member member : tuple.getMembers()) {
      boolean measure = MDXParseUtil.isMeasure(member);
      if (measure && grid.isEmpty()) {
        continue;
      }

      String memberKey = getMemberKey(member);

      if (measure) {
        json.put("attr", memberKey);
      } else {
        if (c == null) {
          c = new JSONArray();
          json.put("c", c);
        }
        c.put(memberKey);
      }

      if (includeMetadata) {
        assert idBuilder != null;
        if (oneAttribute) {
          oneAttribute = false;
        } else {
          idBuilder.append("~");
          labelBuilder.append("~");
        }
        idBuilder.append(memberKey.replace("\"", "\\\""));
        labelBuilder.append(getMemberCaption(member).replace("\"", "\\\""));
      }
    }

    if (includeMetadata) {
      assert idBuilder != null;
      json.put("id", idBuilder.toString());
      json.put("label", labelBuilder.toString());
      json.put("type", TYPE_NUMBER);

      json.put("dataReq", dataReq);
    }

    return json;
  }

  /**
   * The "f" caption falls back to the raw value when no caption is given.
   */
  private JSONObject valueToJson(String value, String caption) throws JSONException {
    JSONObject json = new JSONObject();

    json.put("v", value);
    if (caption != null) {
      json.put("f", caption);
    } else {
      json.put("f", value);
    }

    return json;
  }

  /**
   * Returns null for a null value, so the caller still appends a slot and positions stay aligned
   * with the JSON columns.
   */
  private JSONObject cellToJson(Number value, Cell cell) throws JSONException {
    if (value == null) {
      return null;
    }

    JSONObject json = new JSONObject();

    json.put("v", value);
    json.put("f", formatCell(cell));

    return json;
  }

  /**
   * Separators come from the request locale. The currency symbol falls back to the JVM default
   * locale when the request locale yields only the generic sign. As a side effect it adds the same
   * three values to formatStrings when metadata is included.
   */
  private JSONObject buildNumberFormatJson() throws JSONException {
    final Locale locale = LocaleHelper.getLocale();
    final DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
    String currencySymbol = dfs.getCurrencySymbol();

    if (currencySymbol.equals(String.valueOf(CURRENCY_SIGN))) { // no symbol has been found
      // use default locale currency
      currencySymbol = new DecimalFormatSymbols(Locale.getDefault()).getCurrencySymbol();
    }

    JSONObject formatJson = new JSONObject();
    JSONObject numberJson = new JSONObject();
    JSONObject styleJson = new JSONObject();

    styleJson.put("decimal", String.valueOf(dfs.getDecimalSeparator()));
    styleJson.put("group", String.valueOf(dfs.getGroupingSeparator()));
    styleJson.put("currency", currencySymbol);

    numberJson.put("style", styleJson);

    formatJson.put("number", numberJson);

    if (includeMetadata) {
      formatStrings.put("currencySymbol", currencySymbol);
      formatStrings.put("thousandSeparator", String.valueOf(dfs.getGroupingSeparator()));
      formatStrings.put("decimalPlaceholder", String.valueOf(dfs.getDecimalSeparator()));
    }

    return formatJson;
  }

  /**
   * Builds {"number":{"mask":...}} from the format recorded by putFormatString; it returns null
   * for measures that never had a cell accepted.
   */
  private JSONObject measureFormatJson(Measure measure) throws JSONException {
    JSONObject json = null;
    String str = formatStrings.optString(measure.getId(), null);
    if (str != null) {
      json = new JSONObject();
      JSONObject numberJson = new JSONObject();
      numberJson.put("mask", str);
      json.put("number", numberJson);
    }
    return json;
  }

  private JSONObject fieldJson(String id, String label, String type) throws JSONException {
    JSONObject json = new JSONObject();

    json.put("name", id);
    json.put("label", label);
    json.put("type", type);

    return json;
  }

  /**
   * Builds a key field for an attribute and lists its distinct members in first-seen order. For a
   * row attribute the members are read from grid2's column tuples, and for a column attribute from
   * its row tuples, at the given tuple position. Each member may get a cached color, plus time
   * data when the layout flags the level as instant.
   */
  private JSONObject attributeHelpToJson(AttributeHelp help, boolean row, int index) throws JSONException  {
    String formula = help.getFormula();

    JSONObject json = fieldJson(formula, getAttributeLabel(formula, false), TYPE_STRING);
    json.put("isKey", true);
    json.put("hierarchyName", help.getHierarchy());
    json.put("hierarchyOrdinal", getHierarchyOrdinal(help));

    Set seen = new HashSet<>();

    JSONArray members = new JSONArray();
    List tupleList = row ? grid2.getColumns() : grid2.getRows();

    ReportLevel reportLevel = findLevelInfo(formula);
    assert reportLevel != null;

    String levelName = reportLevel.getOlapLevel().getUniqueName();
    JSONObject levelColors = colors.optJSONObject(levelName);

    DateFormat dateFormat = null;

    Boolean instant = layout.getInstantFlag(formula);
    // A date formatter is needed only for instant, non-ordinal levels; ordinal levels report a
    // numeric key instead.
    if (instant != null && instant && help.getDuration() != DurationEnum.ordinal) {
      dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    for (MemberTuple tuple : (List<MemberTuple>) tupleList) {
      Member[] members1 = tuple.getMembers();
      Member member = members1[index];
      if (seen.contains(member)) {
        continue;
      }
      seen.add(member);

      String memberKey = member.getUniqueName();

      JSONObject memberJson = new JSONObject();
      memberJson.put("v", memberKey);
      memberJson.put("f", getMemberCaption(member));

      if (levelColors != null) {
        String memberColor = levelColors.optString(memberKey, null);
        if (memberColor != null) {
          getOrCreateParams(memberJson).put("color", memberColor);
        }
      }

      if (instant != null && instant) {
        if (help.getDuration() == DurationEnum.instant) {
          try {
            Object key = member.getPropertyValue(Property.StandardMemberProperty.MEMBER_KEY);
            String dateValue;
            try {
              // A member key that is not a date makes the formatter throw; the start time is then
              // written as null rather than failing the report.
              dateValue = dateFormat.format(key);
            } catch (IllegalArgumentException ex) {
              dateValue = null;
            }
            getOrCreateParams(memberJson).put("startDateTime", dateValue);
          } catch (OlapException ex) {
            throw new RuntimeException(ex);
          }
        } else if (help.getDuration() == DurationEnum.ordinal) {
          try {
            Object key = member.getPropertyValue(Property.StandardMemberProperty.MEMBER_KEY);
            // Non-numeric ordinal keys are written as null.
            getOrCreateParams(memberJson).put("numberKey", key instanceof Number ? key : null);
          } catch (OlapException ex) {
            throw new RuntimeException(ex);
          }
        } else {
          Date date;
          try {
            // Levels of other durations resolve a date for the member through the area manager; an
            // unparseable one gives a null start time.
            date = areaManager.getDateByMember(grid.getContext(), reportDef.getCube(), formula, memberKey);
          } catch (ParseException ex) {
            date = null;
          }
          getOrCreateParams(memberJson).put("startDateTime", date != null ? dateFormat.format(date) : null);
        }
      }

      members.put(memberJson);
    }

    json.put("members", members);

    return json;
  }

  /**
   * Returns the position of the attribute's level within its hierarchy, or -1 when the formula,
   * hierarchy or level is not found. For example, with levels Year, Quarter and Month, a Quarter
   * attribute gives 1.
   */
  private int getHierarchyOrdinal(AttributeHelp help) {
    String levelFormula = help.getFormula();
    if (levelFormula == null) {
      return -1;
    }

    HierarchyInfo hierarchyInfo = findHierarchyInfo(help.getHierarchy());
    if (hierarchyInfo == null) {
      return -1;
    }

    List<LevelInfo> levelInfo = hierarchyInfo.getLevelInfo();

    return IntStream.range(0, levelInfo.size())
        .filter(i -> levelFormula.equals(levelInfo.get(i).getFormula()))
        .findFirst().orElse(-1);
  }

  private HierarchyInfo findHierarchyInfo(String hierarchyFormula) {
    if (hierarchyFormula == null) {
      return null;
    }

    return helpGenerator.getCubeHelp(reportDef.getCube()).getFieldHelp().getHierarchyInfo()
        .stream()
        .filter(i -> hierarchyFormula.equals(i.getFormula()))
        .findFirst().orElse(null);
  }

  /**
   * The format entry is written only when a format string was recorded for this measure id during
   * buildGrid.
   */
  private JSONObject measureToJson(Measure measure) throws JSONException  {
    JSONObject json = fieldJson(measure.getId(), getMeasureName(measure), TYPE_NUMBER);

    json.put("isPercent", measure.getMeasureTypeEnum() == MeasureTypeEnum.PCTOF);
    JSONObject format = measureFormatJson(measure);
    if (format != null) {
      json.put("format", format);
    }

    String color = getMeasureColor(measure);
    if (color != null) {
      getOrCreateParams(json).put("color", color);
    }

    return json;
  }

  /**
   * Appends the attribute field, then one numeric field for each latitude/longitude property of
   * its level, in the same order as buildLayoutJson lists them. Time unit data is attached only
   * when the layout has an instant flag and the help has a duration. Ordinal levels describe a
   * numeric key, and other levels describe a duration and start time.
   */
  private void addAttributeJson(JSONArray attrs, Attribute attribute, boolean row, int index) throws JSONException {
    String formula = attribute.getFormula();
    AttributeHelp help = helpGenerator.getAttributeHelp(reportDef.getCube(), formula);
    JSONObject json = attributeHelpToJson(help, row, index);
    attrs.put(json);

    String geoRole = help.getGeoRole();
    if (geoRole != null) {
      getOrCreateParams(json).put("geoRole", toGeoRole(geoRole));
    }

    for (Property property : getLevelProperties(formula)) {
      String propertyId = formula + ".[" + property.getName() + "]";
      JSONObject propertyJson = fieldJson(propertyId, property.getCaption(), TYPE_NUMBER);
      getOrCreateParams(propertyJson).put("geoRole", toGeoRole(property.getName()));
      attrs.put(propertyJson);
    }

    Boolean instant = layout.getInstantFlag(formula);
    if (instant != null && help.getDuration() != null) {
      JSONObject units = new JSONObject();
      if (help.getDuration() == DurationEnum.ordinal) {
        units.put("isNumberProvided", instant);
        getOrCreateParams(json).put("EntityWithNumberKey", units);
      } else {
        units.put("duration", help.getDuration().toString());
        units.put("isStartDateTimeProvided", instant);
        getOrCreateParams(json).put("EntityWithTimeIntervalKey", units);
      }
    }
  }

  /**
   * Maps lower-case role names to output role names with an exact, case-sensitive match; for
   * example "state" becomes "CountrySubdivision", and an unmatched role such as "Latitude" passes
   * through unchanged.
   */
  private String toGeoRole(String role) {
    switch (role) {
      case "country":
        return "Country";
      case "state":
        return "CountrySubdivision";
      case "county":
        return "CountrySecondarySubdivision";
      case "city":
        return "Municipality";
      case "postal_code":
        return "PostalCode";
      case "latitude":
        return "Latitude";
      case "longitude":
        return "Longitude";
      default:
        return role;
    }
  }

  /**
   * Row and column attributes are numbered separately from 0, because each index is a member
   * position within the tuples of the opposite grid axis.
   */
  private JSONObject buildModelJson() throws JSONException {
    JSONArray attr = new JSONArray();

    int i = 0;
    for (Attribute row : layout.getRowAttributes()) {
      addAttributeJson(attr, row, true, i++);
    }

    i = 0;
    for (Attribute column : layout.getColumnAttributes()) {
      addAttributeJson(attr, column, false, i++);
    }

    if (!grid.isEmpty()) {
      for (Measure measure : reportDef.getMeasures()) {
        attr.put(measureToJson(measure));
      }
    }

    JSONObject model = new JSONObject();
    // Building the number format also fills the locale entries of formatStrings, so it has to run
    // before the root object is written.
    model.put("format", buildNumberFormatJson());
    model.put("attrs", attr);

    return model;
  }

  /**
   * Lists field ids by role: row attributes followed by their property ids, column attributes, and
   * measure ids only when the grid has data.
   */
  private JSONObject buildLayoutJson() throws JSONException {
    JSONArray rows = new JSONArray();
    for (Attribute attribute : layout.getRowAttributes()) {
      String formula = attribute.getFormula();
      rows.put(formula);
      for (Property property : getLevelProperties(formula)) {
        String propertyId = formula + ".[" + property.getName() + "]";
        rows.put(propertyId);
      }
    }

    JSONArray cols = new JSONArray();
    for (Attribute attribute : layout.getColumnAttributes()) {
      cols.put(attribute.getFormula());
    }

    JSONArray meas = new JSONArray();
    if (!grid.isEmpty()) {
      // The layout lists measures from getMeasures(true), while the model lists getMeasures().
      for (Measure measure : reportDef.getMeasures(true)) {
        meas.put(measure.getId());
      }
    }

    JSONObject root = new JSONObject();
    root.put("rows", rows);
    root.put("cols", cols);
    root.put("meas", meas);

    return root;
  }

  /**
   * Produces the JSON column headers: each row attribute and its property columns, then one series
   * per grid2 row tuple. The series order must match the cell order written by tupleToJson.
   */
  private JSONArray buildColsJson() throws JSONException {
    JSONArray cols = new JSONArray();

    for (Attribute attribute : layout.getRowAttributes()) {
      cols.put(attributeToJson(attribute));
      String formula = attribute.getFormula();
      for (Property property : getLevelProperties(formula)) {
        String propertyId = formula + ".[" + property.getName() + "]";

        JSONObject json = new JSONObject();
        json.put("attr", propertyId);
        if (includeMetadata) {
          json.put("id", propertyId);
          json.put("label", property.getCaption());
          json.put("type", TYPE_NUMBER);
          json.put("geoRole", property.getName());
        }
        cols.put(json);
      }
    }

    for (MemberTuple tuple : grid2.getRows()) {
      JSONObject json = seriesToJson(tuple);
      if (json != null) {
        cols.put(json);
      }
    }

    return cols;
  }

  /**
   * Writes one JSON row for a grid2 column tuple: each member, followed by its level's property
   * values, then one cell per grid2 row tuple in the same order as buildColsJson. Missing cells
   * become null entries.
   */
  private JSONObject tupleToJson(MemberTuple tuple) throws JSONException {
    JSONArray c = new JSONArray();

    for (Member member : tuple.getMembers()) {

      if (includeMetadata) {
        c.put(valueToJson(getMemberKey(member), getMemberCaption(member)));
      } else {
        c.put(getMemberKey(member));
      }

      for (Property property : getLevelProperties(member.getLevel().getUniqueName())) {
        c.put(valueToJson(ReportUtil.getFormattedProperty(member, property, nullValueText), null));
      }
    }

    if (!grid.isEmpty()) {
      for (MemberTuple row : grid2.getRows()) {
        CellEntry entry = grid2.getCell(row, tuple);
        JSONObject obj = null;
        if (entry != null) {
          obj = cellToJson(entry.getValue(), entry.getCell());
        }
        c.put(obj);
      }
    }

    JSONObject p = new JSONObject();
    p.put("c", c);
    return p;
  }

  private JSONArray buildRowsJson() throws JSONException {
    JSONArray rows = new JSONArray();
    for (MemberTuple col : grid2.getColumns()) {
      rows.put(tupleToJson(col));
    }
    return rows;
  }

  /**
   * Sections are built in this order; "colors" and "formatStrings" are attached only with
   * metadata.
   */
  private JSONObject buildRootJson() throws JSONException {
    JSONObject json = new JSONObject();

    json.put("version", 3);
    json.put("model", buildModelJson());
    json.put("layout", buildLayoutJson());
    json.put("cols", buildColsJson());
    json.put("rows", buildRowsJson());

    if (includeMetadata) {
      json.put("colors", colors);
      json.put("formatStrings", formatStrings);
    }

    return json;
  }

  public void writeJson(Writer out) throws Exception {
    if (grid.isEmptyResult()) {
      XMLUtil.printSuccessMsg(out, "reportNoDataMsg");
      return;
    }

    JSONObject json = buildRootJson();

    Message msg = new Message();
    msg.setId("successGenerateReport");

    if (isLimitExceeded()) {
      msg.setType(MessageType.WARN);
      msg.setDetails(areaManager.getLocalizationService().getString("ExceededMaxChartValues", settings.maxValues));
    } else {
      msg.setType(MessageType.SUCCESS);
    }

    out.append("/* ");
    XMLUtil.printReportMessage(out, msg);
    out.append(" */");

    json.write(out);
  }

  /**
   * For each row attribute it collects latitude and longitude properties: from the OLAP level only
   * when the attribute's geo role is "location" in any case, then from the level's cell
   * properties. The map is keyed by name so duplicates collapse and first-seen order is kept.
   */
  private void buildLevelProperties() {
    for (Attribute attribute : layout.getRowAttributes()) {
      String level = attribute.getFormula();

      String geoRole = helpGenerator.getAttributeHelp(reportDef.getCube(), level).getGeoRole();
      Map<String, Property> props = new LinkedHashMap<>();

      ReportLevel levelInfo = findLevelInfo(level);
      assert levelInfo != null;

      if (geoRole != null && "location".equalsIgnoreCase(geoRole)) {
        for (Property property : levelInfo.getOlapLevel().getProperties()) {
          if (isGeoProperty(property)) {
            props.put(property.getName(), property);
          }
        }
      }

      for (Property property : getCellProperties(levelInfo)) {
        if (isGeoProperty(property)) {
          props.put(property.getName(), property);
        }
      }

      levelProperties.put(level, new ArrayList<>(props.values()));
    }
  }


  /**
   * Unknown levels get a new empty list, so callers can loop without a null check.
   */
  private List<Property> getLevelProperties(String level) {
    List<Property> properties = levelProperties.get(level);
    return properties == null ? new ArrayList<>() : properties;
  }

  /**
   * Measure members are keyed by their report measure id so they match the measure fields in the
   * model; other members use their unique name.
   */
  private String getMemberKey(Member member) {
    if (MDXParseUtil.isMeasure(member)) {
      String formula = member.getUniqueName();
      Measure measure = grid.getMeasure(formula);
      return measure.getId();
    } else {
      return member.getUniqueName();
    }
  }

  @Override
  public String getMemberCaption(Member member) {
    if (MDXParseUtil.isMeasure(member)) {
      return getMeasureLabel(member);
    }

    return super.getMemberCaption(member);
  }

  /**
   * Row headers are searched only when the grid has two axes; column headers are always searched,
   * and the first name match wins.
   */
  private ReportLevel findLevelInfo(String formula) {
    if (grid.getAxisCount() == 2) {
      for (ReportLevel level : grid.getRowHeaders()) {
        if (level.getName().equals(formula)) {
          return level;
        }
      }
    }

    for (ReportLevel level : grid.getColumnHeaders()) {
      if (level.getName().equals(formula)) {
        return level;
      }
    }

    return null;
  }

  public Map<String, Set<String>> getRowKeys() {
    return seenRowKeys;
  }

  public Map<String, Set<String>> getColKeys() {
    return seenColKeys;
  }

  /**
   * Maps infinite and NaN values to null; for example Double.NaN gives null, while 5 is returned
   * as the same object.
   */
  public static Number checkFinite(Number number) {
    if (number == null) {
      return null;
    }
    Double value = number.doubleValue();
    return (value.isInfinite() || value.isNaN()) ? null : number;
  }

  public boolean isLimitExceeded() {
    return limitExceeded;
  }

  public QueryResultInfo[] getRowSeries() {
    return rowSeries;
  }

  public QueryResultInfo[] getColSeries() {
    return colSeries;
  }

  ChartSettings getSettings() {
    return settings;
  }

  /**
   * Scales the cell value by the measure's display units. For example, 2,500,000 with UNITS_6
   * becomes 2.5 as a Double, and UNITS_0 leaves the value and its type untouched. It returns null
   * for an empty grid, and any other unit value throws.
   */
  @Override
  public Number getNumber(QueryResultInfo row, QueryResultInfo col) {
    if (grid.isEmpty()) {
      return null;
    }

    Number value = super.getNumber(row, col);
    ChartDisplayUnits displayUnits = getDisplayUnits(getMeasureForCell(row));
    if (value != null && displayUnits != ChartDisplayUnits.UNITS_0) {
      switch (displayUnits) {
        case UNITS_2:
          value = (value.doubleValue() / 100.0d);
          break;
        case UNITS_3:
          value = (value.doubleValue() / 1000.0d);
          break;
        case UNITS_4:
          value = (value.doubleValue() / 10000.0d);
          break;
        case UNITS_5:
          value = (value.doubleValue() / 100000.0d);
          break;
        case UNITS_6:
          value = (value.doubleValue() / 1000000.0d);
          break;
        default:
          throw new IllegalStateException("Invalid display units: " + displayUnits);
      }
    }
    return value;
  }

  /**
   * Null cells use the request's empty-cell text and non-finite numbers use the NaN display. A
   * formatted value starting with "|" keeps only its first segment, so "|12.5|x" becomes "12.5".
   */
  public String formatCell(Cell cell) {
    if (cell == null) {
      return grid.getRequest().getEmptyCellDisplay();
    }

    Object val = cell.getValue();
    if (val instanceof Number) {
      Double dub = ((Number) val).doubleValue();
      if (dub.isInfinite() || dub.isNaN()) {
        return getNanDisplay();
      }
    }

    String valString = cell.getFormattedValue();
    if (valString.startsWith("|")) {
      return valString.substring(1).split("\\|")[0];
    } else {
      return valString;
    }
  }

  public Measure getMeasure(Member member) {
    return grid.getMeasure(member.getUniqueName());
  }

  /**
   * Returns null for tuples without a measure member; otherwise the measure must be known to the
   * grid.
   */
  public String getMeasureId(MemberTuple tuple) {
    Member member = tuple.getMeasure();
    if (member == null) {
      return null;
    }
    return getMeasure(member).getId();
  }

  /**
   * Measures not found in the grid sort as NONE.
   */
  SortOrderEnum getSortOrder(QueryResultInfo rowInfo) {
    String formula = rowInfo.getMeasure().getUniqueName();
    Measure m = grid.getMeasure(formula);
    if (m == null) {
      return SortOrderEnum.NONE;
    } else {
      return m.getSortOrderEnum();
    }
  }

  /**
   * Runs the plugin bean registered as "ChartSeriesColorSvc" as a content generator with type
   * "mdx", captures its output in memory and parses it as JSON. Only the entry under this report's
   * series color key is kept. A missing bean, a missing key or any failure all leave an empty
   * object, so later lookups never see null.
   */
  private void loadChartSeriesColors() {
    IPentahoSession session = PentahoSessionHolder.getSession();
    IPluginManager pm = PentahoSystem.get(IPluginManager.class, session);
    if (pm != null && pm.isBeanRegistered("ChartSeriesColorSvc")) {
      try {
        IContentGenerator ctl = (IContentGenerator) pm.getBean("ChartSeriesColorSvc");

        Map requestParameters = new HashMap<>();
        requestParameters.put("type", "mdx");

        SimpleParameterProvider params = new SimpleParameterProvider(requestParameters);

        Map inputs = new HashMap<>();
        inputs.put("request", params);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ctl.setOutputHandler(new SimpleOutputHandler(out, false));
        ctl.setSession(session);
        ctl.setParameterProviders(inputs);

        ctl.createContent();

        out.flush();

        JSONObject colors = new JSONObject(out.toString());
        if (colors.has(reportDef.getSeriesColorKey())) {
          seriesColorsJson = colors.getJSONObject(reportDef.getSeriesColorKey());
        } else {
          seriesColorsJson = new JSONObject();
        }
      } catch (Exception ex) {
        log.error("Unable to read common-ui chart series colors", ex);
        seriesColorsJson = new JSONObject();
      }
    } else {
      seriesColorsJson = new JSONObject();
    }
  }

  MemberComparator getMemberComparator() {
    return memberComparator;
  }

  ReportGrid getReport() {
    return grid;
  }

  /**
   * Only latitude and longitude, matched case-insensitively, count as geo properties here.
   */
  private static boolean isGeoProperty(Property property) {
    return isLatLonProperty(property.getName());
  }

  private static boolean isLatLonProperty(String property) {
    return "latitude".equalsIgnoreCase(property) || "longitude".equalsIgnoreCase(property);
  }
}
