/*
 * Runs reports through the host's analyzer endpoints and checks each result against sums worked
 * out directly from the sample fact CSV. The static block loads the fact rows once into FACTS. sum
 * and is filter those rows by column index, and sales and quantity format the expected figures as
 * the results print them. Most tests start a report with run, which gives a request id, and then
 * fetch it with write or download. pdfText and excelText turn binary results into plain text so
 * that assertHoldsNorthReport can check PDF, Excel, CSV and HTML in the same way.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.pentaho.platform.engine.core.system.PentahoSystem;

/** Running a report and getting its result in every form, drill-through and the background run, through the host. */
public class ReportJobsTest {
  // fact columns of sales_fact.csv
  static final int YEAR = 0, LINE = 4, REGION = 6, CITY = 7, SALES = 8, QUANTITY = 9;

  /** A report: one level on rows, one on columns, Sales (sorted descending) and Quantity, one member filter, totals. */
  static String report(String rows, String columns, String filterLevel, String filterMember) {
    // The arguments are pasted into attribute values without escaping, so they must already be
    // valid XML attribute text. Because Sales is sorted descending, rows come out largest first,
    // and later tests rely on that order.
    return "<reportRecord xmlns=\"http://www.calrodor.com\">"
        + "<commonStorageAttributes xmlns=\"\"><path name=\"r\" folder=\"/public\"/></commonStorageAttributes>"
        + "<report xmlns=\"\" catalog=\"SampleData\" cube=\"Sales\" reportTypeEnum=\"PIVOT\""
        + " showRowGrandTotal=\"true\" showColumnGrandTotal=\"true\">"
        + "<measures><measure formula=\"[Measures].[Sales]\" sortOrderEnum=\"DESC\"/>"
        + "<measure formula=\"[Measures].[Quantity]\"/></measures>"
        + "<columnAttributes><attribute formula=\"" + columns + "\"/></columnAttributes>"
        + "<rowAttributes><attribute formula=\"" + rows + "\"/></rowAttributes>"
        + "<filters><filter formula=\"" + filterLevel + "\"><predicates><predicate ordinal=\"1\" operatorEnum=\"EQUAL\">"
        + "<member formula=\"" + filterMember + "\"/></predicate></predicates></filter></filters>"
        + "</report></reportRecord>";
  }

  /**
   * Product lines on rows and years on columns, limited to the North region. Tests build variants
   * by replacing "PIVOT" or "<measures>", so each of those substrings must appear exactly once in
   * this text.
   */
  static final String NORTH = report("[Product].[Line]", "[Time].[Year]", "[Region].[Region]", "[Region].[North]");

  /**
   * Each entry is one data row split on commas and indexed by the column constants. The static
   * block below fills it once, before any test runs.
   */
  static final List<String[]> FACTS = new ArrayList<String[]>();

  static {
    // Comment lines and the header line, which starts with "year,", are skipped, so every entry in
    // FACTS is a data row.
    try (InputStream in = ReportJobsTest.class.getResourceAsStream("/sample/sales_fact.csv")) {
      for (String line : IOUtils.readLines(in, StandardCharsets.UTF_8)) {
        if (!line.startsWith("#") && !line.startsWith("year,")) {
          // A plain split with no handling of quotes, so a field must not contain a comma.
          // String.split also drops trailing empty fields.
          FACTS.add(line.split(","));
        }
      }
    } catch (IOException e) {
      // A static initializer cannot throw a checked exception, so the error is wrapped. If loading
      // fails, the class does not initialize and every test errors.
      throw new UncheckedIOException(e);
    }
  }

  static BigDecimal sum(int measure, Predicate<String[]> where) {
    // Parses the chosen column of each matching row as a BigDecimal and adds from zero, so the sum
    // stays exact and no match gives 0. For example, rows with 10.50 and 4.25 give 14.75.
    return FACTS.stream().filter(where).map(f -> new BigDecimal(f[measure])).reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  static Predicate<String[]> is(int column, String value) {
    // Compares exact strings. Callers combine several of these with and() to pick out one report
    // cell.
    return f -> f[column].equals(value);
  }

  static String sales(BigDecimal value) {
    // Uses grouping and two decimals in the JVM's default locale. With an English locale,
    // 1234567.5 becomes "1,234,567.50".
    return String.format("%,.2f", value);
  }

  static String quantity(BigDecimal value) {
    // intValue drops any fraction, so 1234.9 is printed as "1,234".
    return String.format("%,d", value.intValue());
  }

  /** handleAction REFRESH: starts the report in the given format, gives its request id. */
  static String run(String reportXml, String format) throws Exception {
    // The text of the REFRESH answer is the request id that write and download need.
    return Host.text(Host.call("analyzer", Host.route("handleActionCommand"),
        "reportXML", reportXml, "action", "REFRESH", "format", format));
  }

  static String write(String requestId) throws Exception {
    // Waits for the started request and returns its rendered text. The timeout is passed as the
    // string "30".
    return Host.text(Host.call("analyzer", Host.route("writeReportCommand"), "requestId", requestId, "timeout", "30"));
  }

  static HostExample.Answer download(String requestId, String format) throws Exception {
    return Host.call("analyzer", Host.route("downloadReportCommand"),
        "requestId", requestId, "timeout", "30", "format", format, "reportName", "North");
  }

  static JSONObject json(String answer) {
    return new JSONObject(answer.substring(answer.indexOf("*/") + 2));
  }

  /** The North report's rows in a result's text: each line's member and its 2023 and 2024 Sales and Quantity. */
  static void assertHoldsNorthReport(String text) {
    for (String line : new String[] { "Bikes", "Accessories" }) {
      for (String year : new String[] { "2023", "2024" }) {
        // One pivot cell: region, line and year together. The checks only test that the text
        // contains the values, so where they appear is not verified.
        Predicate<String[]> cell = is(REGION, "North").and(is(LINE, line)).and(is(YEAR, year));
        assertTrue(text, text.contains(sales(sum(SALES, cell))));
        assertTrue(text, text.contains(quantity(sum(QUANTITY, cell))));
      }
      assertTrue(text, text.contains(line));
    }
    // North's total over all lines and years, which the report shows because grand totals are on.
    assertTrue(text, text.contains(sales(sum(SALES, is(REGION, "North")))));
  }

  /** An error answer's text: its details are HTML inside an XML attribute. */
  static String plain(String answer) {
    // Unescapes twice because the HTML details sit inside an XML attribute, so "&amp;lt;" becomes
    // "&lt;" and then "<". Non-breaking spaces become plain spaces so that checks with normal
    // spaces match.
    return StringEscapeUtils.unescapeHtml(StringEscapeUtils.unescapeHtml(answer)).replace('\u00a0', ' ');
  }

  static String pdfText(byte[] pdf) throws Exception {
    PdfReader reader = new PdfReader(pdf);
    StringBuilder text = new StringBuilder();
    // PdfReader numbers pages from 1. A newline follows each page's text.
    for (int page = 1; page <= reader.getNumberOfPages(); page++) {
      text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
    }
    return text.toString();
  }

  static String excelText(byte[] xls) throws Exception {
    StringBuilder text = new StringBuilder();
    try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(xls))) {
      DataFormatter formatter = new DataFormatter();
      for (Sheet sheet : workbook) {
        for (Row row : sheet) {
          // Cells are joined by '|' and rows by newlines. DataFormatter applies each cell's number
          // format, so amounts appear with grouping, as sales() and quantity() produce them.
          row.forEach(cell -> text.append(formatter.formatCellValue(cell)).append('|'));
          text.append('\n');
        }
      }
    }
    return text.toString();
  }

  @Test
  public void reportActionAndWriteGiveTheSampleSumsAsPivotAndJson() throws Exception {
    // The HTML pivot result for NORTH, started and then fetched.
    String html = write(run(NORTH, "HTML"));
    assertHoldsNorthReport(html);
    // Bikes comes before Accessories only if Bikes has the larger North Sales in the sample, given
    // the descending Sales sort.
    assertTrue(html, html.indexOf("[Product].[Bikes]") < html.indexOf("[Product].[Accessories]"));
    // The column heading class must be present, and no attribute may run straight into "class="
    // after a closing quote.
    assertTrue(html, html.contains("class='metric columnHeading0 ") && !html.contains("'class="));

    // another level on rows, another filter: the Bikes sales of each city, largest first
    String cities = report("[Region].[City]", "[Time].[Year]", "[Product].[Line]", "[Product].[Bikes]");
    // Setting reportTypeEnum to JSON makes write return a JSON table even though the format is
    // HTML.
    JSONObject result = json(write(run(cities.replace("PIVOT", "JSON"), "HTML")));
    JSONArray rows = result.getJSONArray("rows");
    List<String> expected = new ArrayList<String>();
    // The distinct cities that have Bikes facts, in the order they first appear.
    FACTS.stream().filter(is(LINE, "Bikes")).map(f -> f[CITY]).distinct().forEach(expected::add);
    // Sorted by each city's total Bikes Sales over all years, largest first, to match the report's
    // descending sort. The sort is stable, so tied cities keep their first-appearance order.
    expected.sort(Comparator.comparing((String city) -> sum(SALES, is(LINE, "Bikes").and(is(CITY, city)))).reversed());
    assertEquals(expected.size(), rows.length());
    for (int i = 0; i < rows.length(); i++) {
      // Each row's "c" array holds the city in cell 0, then its 2023 Sales and Quantity as
      // formatted text in "f".
      JSONArray cells = rows.getJSONObject(i).getJSONArray("c");
      String city = cells.getJSONObject(0).getString("f");
      assertEquals(expected.get(i), city);
      Predicate<String[]> in2023 = is(LINE, "Bikes").and(is(CITY, city)).and(is(YEAR, "2023"));
      // A city with no 2023 facts gets null cells rather than zeros.
      if (FACTS.stream().anyMatch(in2023)) {
        assertEquals(sales(sum(SALES, in2023)), cells.getJSONObject(1).getString("f"));
        assertEquals(quantity(sum(QUANTITY, in2023)), cells.getJSONObject(2).getString("f"));
      } else {
        assertTrue(cells.isNull(1) && cells.isNull(2));
      }
    }
  }

  @Test
  public void wekaClusterReportClustersEveryRowOfTheReport() throws Exception {
    // The clustering settings are XML-escaped below, because they travel as text inside
    // pluginData.
    String args = "{\"numClusters\":\"2\",\"seed\":\"10\",\"initMethod\":\"0\",\"displayStdDevs\":false,"
        + "\"numExecutionSlots\":\"1\",\"includeDecisionTree\":false}";
    String model = "<reportRecord xmlns=\"http://www.calrodor.com\">"
        + "<commonStorageAttributes xmlns=\"\"><path name=\"r\" folder=\"/public\"/></commonStorageAttributes>"
        + "<report xmlns=\"\" catalog=\"SampleData\" cube=\"Sales\" reportTypeEnum=\"JSON\">"
        + "<measures><measure formula=\"[Measures].[Sales]\"/><measure formula=\"[Measures].[Quantity]\"/></measures>"
        + "<rowAttributes><attribute formula=\"[Product].[Line]\" gembarId=\"rows\"/>"
        + "<attribute formula=\"[Region].[Region]\" gembarId=\"rows\"/></rowAttributes>"
        + "<chartOptions chartType=\"CUSTOM\" customChartType=\"weka-cluster\"/></report>"
        + "<uiAttributes xmlns=\"\"><pluginData>[{\"args\":" + StringEscapeUtils.escapeXml(args) + "}]</pluginData></uiAttributes>"
        + "</reportRecord>";
    // Entry 1 of the "weka" array holds the model's input data and entry 0 holds the clustering
    // output.
    JSONArray weka = json(write(run(model, "HTML"))).getJSONArray("weka");

    // the model's input: one instance per report row (line, region), with its Sales and Quantity
    List<String> expected = new ArrayList<String>();
    // One expected instance per distinct (line, region) pair, written as
    // "line,region,sales,quantity". Sales loses its trailing zeros and uses plain notation, so
    // 120.50 becomes "120.5" and 100.00 becomes "100" rather than "1E+2".
    FACTS.stream().map(f -> f[LINE] + "," + f[REGION]).distinct().forEach(pair -> {
      Predicate<String[]> cell = f -> (f[LINE] + "," + f[REGION]).equals(pair);
      expected.add(pair + "," + sum(SALES, cell).stripTrailingZeros().toPlainString() + "," + sum(QUANTITY, cell));
    });
    String input = weka.getJSONObject(1).getString("content");
    // Instances are the lines after "@data\n", which is 6 characters long. split drops a trailing
    // empty line.
    List<String> instances = new ArrayList<String>(Arrays.asList(input.substring(input.indexOf("@data\n") + 6).split("\n")));
    // Both lists are sorted so that only their contents are compared, not their order.
    expected.sort(null);
    instances.sort(null);
    assertEquals(expected, instances);

    // the clustering puts every instance into one of the two clusters
    String output = weka.getJSONObject(0).getString("content");
    // Matches a line that starts with a cluster number, spaces, an instance count and then " (".
    // For "\n1     3 (", group 1 is "1" and group 2 is "3".
    Matcher cluster = Pattern.compile("\n(\\d+) +(\\d+) \\(").matcher(output);
    List<String> clusters = new ArrayList<String>();
    int clustered = 0;
    while (cluster.find()) {
      clusters.add(cluster.group(1));
      clustered += Integer.parseInt(cluster.group(2));
    }
    // Exactly clusters 0 and 1, in that order, and their counts add up to the number of instances.
    assertEquals(output, Arrays.asList("0", "1"), clusters);
    assertEquals(expected.size(), clustered);
  }

  @Test
  public void finishedReportDownloadsAsPdfExcelAndCsv() throws Exception {
    // Started once as PDF. The same request id is then downloaded in three formats.
    String requestId = run(NORTH, "PDF");

    HostExample.Answer pdf = download(requestId, "PDF");
    assertEquals("application/pdf", pdf.mimeType);
    assertHoldsNorthReport(pdfText(pdf.body));

    HostExample.Answer excel = download(requestId, "EXCEL");
    assertTrue(excel.mimeType, excel.mimeType.contains("spreadsheetml"));
    assertHoldsNorthReport(excelText(excel.body));

    HostExample.Answer csv = download(requestId, "CSV");
    assertEquals("text/csv", csv.mimeType);
    // Splits on both CRLF and LF line ends.
    List<String> lines = Arrays.asList(Host.text(csv).split("\r?\n"));
    Predicate<String[]> bikes2023 = is(REGION, "North").and(is(LINE, "Bikes")).and(is(YEAR, "2023"));
    assertTrue(lines.get(1), lines.get(1).startsWith(
        "\"Bikes\",\"" + sales(sum(SALES, bikes2023)) + "\",\"" + quantity(sum(QUANTITY, bikes2023)) + "\","));
    // The header, the two product lines and one more row.
    assertEquals(4, lines.size());
    assertHoldsNorthReport(Host.text(csv));
  }

  @Test
  public void chartReportExportsCarryTheHostsChartImage() throws Exception {
    // Inserting chartOptions before the measures turns NORTH into a bar chart report, which is
    // then exported as PDF.
    String requestId = run(NORTH.replace("PIVOT", "JSON").replace("<measures>",
        "<chartOptions chartType=\"CUSTOM\" customChartType=\"pentaho/visual/models/Bar\"/><measures>"), "PDF");

    PdfReader pdf = new PdfReader(download(requestId, "PDF").body);
    List<Integer> imageWidths = new ArrayList<Integer>();
    // Goes through every object in the PDF's cross-reference table and records the width of each
    // image stream. Exactly one image, 400 wide, is expected.
    for (int i = 0; i < pdf.getXrefSize(); i++) {
      PdfObject object = pdf.getPdfObject(i);
      if (object instanceof PRStream && PdfName.IMAGE.equals(((PRStream) object).get(PdfName.SUBTYPE))) {
        imageWidths.add(((PRStream) object).getAsNumber(PdfName.WIDTH).intValue());
      }
    }
    assertEquals(Arrays.asList(400), imageWidths);

    try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(download(requestId, "EXCEL").body))) {
      // The first shape in the "Chart" sheet's drawing must be a Picture, otherwise the cast
      // fails.
      Picture picture = (Picture) workbook.getSheet("Chart").getDrawingPatriarch().iterator().next();
      assertEquals(400, ImageIO.read(new ByteArrayInputStream(picture.getPictureData().getData())).getWidth());
    }
  }

  @Test
  public void chartPrintHandsTheReportDataToTheHostsChartRenderer() throws Exception {
    String data = write(run(NORTH.replace("PIVOT", "JSON"), "HTML"));
    data = data.substring(data.indexOf("*/") + 2);
    // The temp folder's contents are recorded before the call so that the script file this call
    // creates can be told apart.
    File temp = new File(PentahoSystem.getApplicationContext().getSolutionPath("system/analyzer/.temp"));
    List<File> before = temp.exists() ? Arrays.asList(temp.listFiles()) : new ArrayList<File>();
    // The requested chartWidth is 640, but the returned PNG is checked for 400 while the script is
    // checked for 640. The two widths are asserted separately.
    HostExample.Answer png = Host.call("analyzer", "/cggPrint", "json", data, "jsonConfig", "{}", "vizId", "ccc_bar",
        "chartWidth", "640", "chartHeight", "480", "chartOptionsJSON", "{}", "visualMapJSON", "{}");
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.body));
    assertEquals(400, image.getWidth());

    List<File> scripts = new ArrayList<File>(Arrays.asList(temp.listFiles()));
    // Leaves only the files that appeared during this call. Exactly one is expected.
    scripts.removeAll(before);
    assertEquals(1, scripts.size());
    String script = new String(Files.readAllBytes(scripts.get(0).toPath()), StandardCharsets.UTF_8);
    assertTrue(script, script.contains("var width = 640;"));
    // The script carries the report data, including North's 2023 Bikes Sales in the sales()
    // format.
    assertTrue(script, script.contains(sales(sum(SALES, is(REGION, "North").and(is(LINE, "Bikes")).and(is(YEAR, "2023"))))));

    // without chart options and visual map the chart still prints
    png = Host.call("analyzer", "/cggPrint", "json", data, "jsonConfig", "{}", "vizId", "ccc_bar",
        "chartWidth", "640", "chartHeight", "480");
    assertEquals(400, ImageIO.read(new ByteArrayInputStream(png.body)).getWidth());
  }

  @Test
  public void hasReportCancelsTheRequestSoItCanNoLongerBeFetched() throws Exception {
    String requestId = run(NORTH, "CSV");
    // After this check answers "true", the download below can no longer find the request.
    assertEquals("true", Host.text(Host.call("analyzer", Host.route("hasReportCommand"), "requestId", requestId)));
    String answer = plain(Host.text(download(requestId, "CSV")));
    assertTrue(answer, answer.contains("Unable to find report with request key: " + requestId));
    // Without a request id, the check answers "false".
    assertEquals("false", Host.text(Host.call("analyzer", Host.route("hasReportCommand"))));
  }

  @Test
  public void drillThroughGivesTheFactRowsBehindOneCell() throws Exception {
    // the pivot cell at colindex 2 (2024 Sales), rowindex 1 (Accessories, second by Sales)
    List<String> expected = new ArrayList<String>();
    // The expected detail rows for North Accessories in 2024. Removing index 3, the month number,
    // leaves the nine columns that the drill output has.
    FACTS.stream().filter(is(REGION, "North").and(is(LINE, "Accessories")).and(is(YEAR, "2024")))
        .forEach(f -> {
          List<Object> row = new ArrayList<Object>(Arrays.asList(f));
          row.remove(3); // month number
          expected.add(canonical(row));
        });
    expected.sort(null);

    // The page embeds the rows as JavaScript after "var values = ", which is 13 characters, and
    // the array ends at the first ";\n".
    String page = Host.text(Host.call("analyzer", "/drill", "reportXML", NORTH, "colIndex", "2", "rowIndex", "1"));
    String values = page.substring(page.indexOf("var values = ") + 13);
    JSONArray rows = new JSONArray(values.substring(0, values.indexOf(";\n")));
    List<String> fromPage = new ArrayList<String>();
    for (int i = 0; i < rows.length(); i++) {
      // JSON numbers come back as Java numbers. canonical compares them by their string form, so 5
      // and "5" match.
      List<Object> row = new ArrayList<Object>(rows.getJSONArray(i).toList());
      fromPage.add(canonical(row));
    }
    fromPage.sort(null);
    assertEquals(expected, fromPage);

    String csv = Host.text(Host.call("analyzer", "/drillCSV", "reportXML", NORTH, "colIndex", "2", "rowIndex", "1"));
    List<String> lines = new ArrayList<String>(Arrays.asList(csv.split("\r?\n")));
    assertEquals("\"Year\",\"Quarter\",\"Month\",\"Line\",\"Product\",\"Region\",\"City\",\"Sales\",\"Quantity\"", lines.remove(0));
    List<String> fromCsv = new ArrayList<String>();
    for (String line : lines) {
      // Removes the outer quotes and splits on "," between quoted fields, so fields must not
      // contain a quote.
      List<Object> row = new ArrayList<Object>(Arrays.asList(line.substring(1, line.length() - 1).split("\",\"")));
      fromCsv.add(canonical(row));
    }
    fromCsv.sort(null);
    assertEquals(expected, fromCsv);
  }

  /** A detail row (year, quarter, month, line, product, region, city, sales, quantity) as text, sales without trailing zeros. */
  static String canonical(List<Object> row) {
    // Index 7 is sales in the nine-column row. "12.50" and 12.5 both become "12.5". The row is
    // changed in place, and List.toString gives "[a, b, ...]".
    row.set(7, new BigDecimal(row.get(7).toString()).stripTrailingZeros().toPlainString());
    return row.toString();
  }

  @Test
  public void savedReportExportsAndRunsAsBackgroundActionInEveryFormat() throws Exception {
    // The returned path is used for both the export and the background action.
    String file = Host.saveReport(NORTH, "north");

    HostExample.Answer export = Host.call("analyzer", "/export", "path", file, "format", "CSV");
    assertEquals("text/csv", export.mimeType);
    assertHoldsNorthReport(Host.text(export));
    // Without a format, /export gives a PDF.
    assertHoldsNorthReport(pdfText(Host.call("analyzer", "/export", "path", file).body));

    // The "action" endpoint with an empty route runs the saved file as a background action.
    HostExample.Answer pdf = Host.call("action", "", "path", file, "format", "PDF");
    assertEquals("application/pdf", pdf.mimeType);
    assertHoldsNorthReport(pdfText(pdf.body));
    assertHoldsNorthReport(excelText(Host.call("action", "", "path", file, "format", "EXCEL").body));
    // The CSV from the action must match the /export CSV exactly.
    assertEquals(Host.text(export), Host.text(Host.call("action", "", "path", file, "format", "CSV")));
  }

  @Test
  public void unknownLevelAndEmptyReportAnswerWithTheCodesMessages() throws Exception {
    // [Product].[Color] is a level the cube does not know. The error text is readable once passed
    // through plain.
    String unknown = plain(write(run(report("[Product].[Color]", "[Time].[Year]", "[Region].[Region]", "[Region].[North]"), "HTML")));
    assertTrue(unknown, unknown.contains("Unable to find field help for [Product].[Color]"));

    // A report with no measures and no attributes is answered with the no-data message element.
    String empty = "<reportRecord xmlns=\"http://www.calrodor.com\"><commonStorageAttributes xmlns=\"\">"
        + "<path name=\"r\" folder=\"/public\"/></commonStorageAttributes>"
        + "<report xmlns=\"\" catalog=\"SampleData\" cube=\"Sales\" reportTypeEnum=\"PIVOT\"/></reportRecord>";
    String answer = write(run(empty, "HTML"));
    assertTrue(answer, answer.contains("id=\"reportNoDataMsg\""));
  }
}
