/*
 * Calls the host's services other than running reports: member lists, date lookups, measure
 * validation, saving and viewing reports, parsing, modelling, cache clearing and MDX queries. The
 * answers are checked against sums that salesBy reads from the sample fact CSV. report() builds
 * the report XML from a version attribute, measures and extra elements, and the tests reuse
 * SALES_BY_LINE. Some tests change state on the host: they save files, and one changes the
 * Quantity format and restores it in a finally block. The audit check compares the record list
 * before and after the run.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.pentaho.platform.engine.core.audit.AuditHelper;

/** Members, dates, measures, saved reports, modelling, cache and usage tracking, through the host example. */
public class ServiceJobsTest {

  private static String report(String version, String measures, String extra) {
    // version and extra are inserted raw. version therefore needs its own leading space, as in "
    // version=\"1\"", and extra lands after the row attributes inside report.
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reportRecord xmlns=\"http://www.calrodor.com\">"
        + "<commonStorageAttributes xmlns=\"\"><path folder=\"\" name=\"\"/></commonStorageAttributes>"
        + "<report xmlns=\"\" catalog=\"SampleData\" cube=\"Sales\" reportTypeEnum=\"PIVOT\"" + version + ">"
        + "<measures>" + measures + "</measures>"
        + "<rowAttributes><attribute formula=\"[Product].[Line]\"/></rowAttributes>" + extra
        + "</report></reportRecord>";
  }

  /**
   * Only Sales, with product lines on rows.
   */
  private static final String SALES_BY_LINE = report("", "<measure formula=\"[Measures].[Sales]\"/>", "");

  /** Sales summed per value of a column (e.g. product_line), from the sample's fact rows. */
  private static TreeMap<String, Double> salesBy(String column) throws Exception {
    // A TreeMap keeps its keys sorted, so keySet order can be compared with the sorted member
    // captions.
    TreeMap<String, Double> sums = new TreeMap<String, Double>();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(
        ServiceJobsTest.class.getResourceAsStream("/sample/sales_fact.csv"), StandardCharsets.UTF_8))) {
      List<String> header = null;
      // The first line that is neither a comment nor blank is the header. Later rows look up
      // columns by header name.
      for (String line; (line = r.readLine()) != null; ) {
        if (line.startsWith("#") || line.trim().isEmpty()) {
          continue;
        }
        String[] cells = line.split(",");
        if (header == null) {
          header = java.util.Arrays.asList(cells);
          continue;
        }
        // Adds the row's "sales" value to its column value's total, so Bikes rows of 10.5 and 4.5
        // give 15.0. A missing column makes indexOf return -1, and the array access then fails.
        sums.merge(cells[header.indexOf(column)], Double.valueOf(cells[header.indexOf("sales")]), Double::sum);
      }
    }
    return sums;
  }

  private static Map<String, Double> salesByLine() throws Exception {
    return salesBy("product_line");
  }

  @Test
  public void membersOfALevelAreTheSampleLinesAndASearchNarrowsThem() throws Exception {
    List<String> all = members("");
    // With no search, the captions are every sample line in sorted order.
    assertEquals(new ArrayList<String>(salesByLine().keySet()), all);
    String first = all.get(0);
    // Characters 1 to 3 of the first caption ("Bikes" gives "ike") must match only that member.
    // The caption needs at least four characters.
    assertEquals(java.util.Collections.singletonList(first), members(first.substring(1, 4)));
  }

  private static List<String> members(String search) throws Exception {
    // The MEMBERS action gives a request id, and getMembersCommand then fetches the result as
    // JSON.
    String requestId = Host.text(Host.call("analyzer", Host.route("handleActionCommand"), "reportXML", SALES_BY_LINE,
        "action", "MEMBERS", "attribute", "[Product].[Line]", "search", search));
    HostExample.Answer answer = Host.call("analyzer", Host.route("getMembersCommand"), "requestId", requestId,
        "attribute", "[Product].[Line]", "timeout", "10");
    assertEquals("application/json", answer.mimeType);
    JSONArray values = new JSONObject(Host.text(answer)).getJSONArray("values");
    List<String> captions = new ArrayList<String>();
    for (int i = 0; i < values.length(); i++) {
      captions.add(values.getJSONObject(i).getString("caption"));
    }
    return captions;
  }

  @Test
  public void dateLookupFindsTheYearOfADateAndTheDateOfAYear() throws Exception {
    // The lowest year. A string sort matches numeric order for four-digit years.
    String year = salesBy("year").firstKey();
    String found = Host.text(Host.call("analyzer", "/date/lookupDate", "catalog", "SampleData", "cube", "Sales",
        "level", "[Time].[Year]", "isoDate", year + "-05-01"));
    JSONObject json = new JSONObject(found);
    assertEquals("[Time].[" + year + "]", json.getString("formula"));
    assertTrue(json.getBoolean("exact"));
    String date = Host.text(Host.call("analyzer", "/date/getDateByMember", "catalog", "SampleData", "cube", "Sales",
        "level", "[Time].[Year]", "member", "[Time].[" + year + "]"));
    assertEquals(year + "-01-01", date);
    // an unknown level is answered with the look-up's own error message
    String unknown = Host.text(Host.call("analyzer", "/date/lookupDate", "catalog", "SampleData", "cube", "Sales",
        "level", "[Time].[Nope]", "isoDate", year + "-05-01"));
    // For an unknown level, the answer contains the look-up's error key instead.
    assertTrue(unknown, unknown.contains("LookupByDateError"));
  }

  @Test
  public void aGoodCalculatedMeasureIsAcceptedAndABrokenOneAnsweredWithTheMessage() throws Exception {
    String good = Host.text(Host.call("analyzer", Host.route("validateMeasureCommand"), "measureId", "Price",
        "reportXML", report("", "<measure id=\"Price\" measureTypeEnum=\"EXPRESSION\">"
            + "<expression>[Measures].[Sales] / [Measures].[Quantity]</expression></measure>", "")));
    assertTrue(good, good.contains("CalculatedMeasureValidationSuccess"));
    String bad = Host.text(Host.call("analyzer", Host.route("validateMeasureCommand"), "measureId", "Price",
        "reportXML", report("", "<measure id=\"Price\" measureTypeEnum=\"EXPRESSION\">"
            + "<expression>[Measures].[Sales] / (</expression></measure>", "")));
    // The broken expression ends in "(", and the answer must mark it as type ERROR.
    assertTrue(bad, bad.contains("CalculatedMeasureValidationError") && bad.contains("type=\"ERROR\""));
  }

  @Test
  public void aSavedReportIsInTheRepositoryAndOpensInTheViewerAndUsageIsTracked() throws Exception {
    String saved = Host.text(Host.call("analyzer", Host.route("saveReportCommand"), "reportXML", SALES_BY_LINE,
        "action", "saveAs", "name", "byLine", "path", "/public/byLine"));
    assertTrue(saved, saved.contains("successfullySavedReport"));
    // Records from this index onward are the ones this run adds. Fields 2 and 5 of each record are
    // joined into an event string.
    int before = AuditHelper.getRecords().size();
    // The saved report's path gains the ".xanalyzer" extension.
    HostExample.Answer csv = Host.call("action", "", "path", "/public/byLine.xanalyzer", "format", "CSV");
    String text = Host.text(csv);
    for (Map.Entry<String, Double> line : salesByLine().entrySet()) {
      assertTrue(text, text.contains(line.getKey()));
    }
    List<String> events = new ArrayList<String>();
    for (String[] record : AuditHelper.getRecords().subList(before, AuditHelper.getRecords().size())) {
      events.add(record[2] + " " + record[5]);
    }
    assertTrue(events.toString(), events.toString().contains("instance_start"));
    assertTrue(events.toString(), events.toString().contains("instance_end"));
    String viewer = Host.text(Host.call("viewer", "/", "path", "/public/byLine.xanalyzer"));
    assertTrue(viewer, viewer.contains("[Product].[Line]"));
  }

  @Test
  public void aReportParsesAndTheCubeHasTheHostsDomain() throws Exception {
    String parsed = Host.text(Host.call("analyzer", "/ajax/parseReport", "reportXML", SALES_BY_LINE));
    assertTrue(parsed, parsed.contains("ParseReportSuccess"));
    assertEquals("SampleData.xmi", Host.text(Host.call("analyzer", "/ajax/lookupXmiId", "catalog", "SampleData",
        "cube", "Sales")));
  }

  @Test
  public void aSavedMeasureFormatShowsInTheNextFieldHelp() throws Exception {
    String before = fieldHelp();
    assertTrue(before, before.contains("formula=\"[Product].[Line]\"") && before.contains("[Measures].[Sales]"));
    // The new format must change the field help and show "0.000".
    saveQuantityFormat("#,##0.000");
    try {
      String after = fieldHelp();
      assertTrue(after, !after.equals(before) && after.contains("0.000"));
    } finally {
      saveQuantityFormat("#,##0"); // the other tests share the host and read the sample format
    }
  }

  private static void saveQuantityFormat(String format) throws Exception {
    // The format is inserted raw into the JSON, so it must not contain a quote.
    String annotations = "[{\"type\":\"UPDATE_MEASURE\",\"source\":{\"cube\":\"Sales\",\"measure\":\"Quantity\"},"
        + "\"properties\":{\"name\":\"Quantity\",\"format\":\"" + format + "\"}}]";
    Host.call("analyzer", "/modeling/save", "catalog", "SampleData", "overwrite", "true", "annotations", annotations);
  }

  private static String fieldHelp() throws Exception {
    JSONObject json = new JSONObject(Host.text(Host.call("analyzer", "/modeling/getFieldHelp", "catalog", "SampleData",
        "cube", "Sales")));
    assertEquals(json.toString(), "SUCCESS", json.getString("status"));
    return json.getString("fieldHelpXml");
  }

  @Test
  public void afterClearingTheCacheTheAdminMdxPageStillAnswersWithTheSampleSums() throws Exception {
    // Clearing the cache answers "true".
    assertEquals("true", Host.text(Host.call("analyzer", Host.route("clearCacheCommand"), "catalog", "SampleData")));
    String page = Host.text(Host.call("analyzer", "/admin/mdx", "catalog", "SampleData",
        "mdx", "SELECT [Measures].[Sales] ON COLUMNS, [Product].[Line].Members ON ROWS FROM [Sales]"));
    for (Map.Entry<String, Double> line : salesByLine().entrySet()) {
      // Each line's sum is formatted in the US locale, so 1234.5 becomes "1,234.50", to match the
      // page.
      assertTrue(page, page.contains("[Product].[" + line.getKey() + "]")
          && page.contains(String.format(java.util.Locale.US, "%,.2f", line.getValue())));
    }

    String noRows = Host.text(Host.call("analyzer", "/admin/mdx", "catalog", "SampleData",
        "mdx", "SELECT [Measures].[Sales] ON COLUMNS, FILTER([Product].[Line].Members, [Measures].[Sales] < 0) ON ROWS FROM [Sales]"));
    assertTrue(noRows, noRows.startsWith("<div id='pivotTable'>") && noRows.contains("[Measures].[Sales]"));
  }

  @Test
  public void anOldReportVersionIsUpgradedWhenRead() throws Exception {
    // A version 1 report whose year selection sits in the older timeFilters element.
    String old = report(" version=\"1\"", "<measure formula=\"[Measures].[Sales]\"/>",
        "<filters/><timeFilters><filter formula=\"[Time].[Year]\"><staticSelection><item>[Time].[2023]</item>"
            + "</staticSelection></filter></timeFilters>");
    Host.call("analyzer", Host.route("saveReportCommand"), "reportXML", old, "action", "saveAs", "name", "old",
        "path", "/public/old");
    // "&#34;" is turned back into a quote so that the attribute checks below can match.
    String xml = Host.text(Host.call("viewer", "/", "path", "/public/old.xanalyzer")).replace("&#34;", "\"");
    // After the upgrade, the report is version 13, timeFilters is gone, and the 2023 selection is
    // kept.
    assertTrue(xml, xml.contains("version=\"13\"") && !xml.contains("timeFilters") && xml.contains("[Time].[2023]"));
  }
}
