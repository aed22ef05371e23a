/*
 * End-to-end tests of the pages and routes the plug-in serves through the shared host example.
 * They cover the schema picker, editor, viewer, file info, MDX, parameter UI and XML, templates,
 * print check, admin pages and error paths. Most tests first save NORTH_BY_LINE through the save
 * route as /public/pages.xanalyzer and then ask a generator for that path. Results are checked
 * against the page text, resources.messages and the sample fact CSV. Each Host.get resets the user
 * to admin, so asJoe's user lasts only until the next call.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.report.ReportRequestService;
import com.calrodor.analyzer.service.ServiceException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.junit.Test;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The pages the browser opens, through the host example. */
public class PagesTest {

  /** Sales by product line in region North; the North filter carries the parameter name "Region". */
  static final String NORTH_BY_LINE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
      + "<reportRecord xmlns=\"http://www.calrodor.com\">"
      + "<commonStorageAttributes xmlns=\"\"><path name=\"pages\" folder=\"/public\"/></commonStorageAttributes>"
      + "<report xmlns=\"\" catalog=\"SampleData\" cube=\"Sales\" reportTypeEnum=\"PIVOT\">"
      + "<measures><measure formula=\"[Measures].[Sales]\"/></measures>"
      + "<rowAttributes><attribute formula=\"[Product].[Line]\"/></rowAttributes>"
      + "<filters><filter formula=\"[Region].[Region]\"><predicates>"
      + "<predicate ordinal=\"1\" operatorEnum=\"EQUAL\" parameterName=\"Region\"><member formula=\"[Region].[North]\"/>"
      + "</predicate></predicates></filter></filters>"
      + "</report></reportRecord>";

  /**
   * Asks the generator for its root path and fails unless the answer is HTML.
   */
  private static String page(String generator, String... nameValues) throws Exception {
    HostExample.Answer answer = Host.call(generator, "/", nameValues);
    assertEquals("text/html", answer.mimeType);
    return Host.text(answer);
  }

  /** The text of an element of a page, e.g. <xml id="fieldHelp">..</xml>, HTML-decoded. */
  private static String xmlIsland(String page, String id) {
    // The non-greedy group with DOTALL spans line breaks but stops at the first closing </xml>,
    // and only the first island with that id is read. The page embeds it HTML-escaped, so it is
    // unescaped before use.
    Matcher m = Pattern.compile("<xml id=\"" + id + "\">(.*?)</xml>", Pattern.DOTALL).matcher(page);
    assertTrue(page, m.find());
    return StringEscapeUtils.unescapeHtml(m.group(1));
  }

  /** A request as the user joe, who is no administrator. */
  private static String asJoe(String uriPath, String... nameValues) throws Exception {
    HostExample host = Host.get();
    // Must follow Host.get, which sets the user back to admin.
    host.setUser("joe", "User");
    Map<String, Object> params = new HashMap<String, Object>();
    // Names and values alternate, so an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < nameValues.length; i += 2) {
      params.put(nameValues[i], nameValues[i + 1]);
    }
    return Host.text(host.request(uriPath, params));
  }

  /** Sum of the sales of region North by product line, from the sample's fact rows. */
  private static Map<String, BigDecimal> northSalesByLine() throws Exception {
    // A TreeMap keeps the product lines sorted by name, and the MDX test compares rows in that
    // order.
    Map<String, BigDecimal> sums = new TreeMap<String, BigDecimal>();
    try (InputStream in = PagesTest.class.getResourceAsStream("/sample/sales_fact.csv")) {
      List<String> lines = IOUtils.readLines(in, StandardCharsets.UTF_8);
      // Column names come from the second line and data starts at the third. Each index is looked
      // up by name, so column order in the file does not matter.
      List<String> header = Arrays.asList(lines.get(1).split(","));
      for (String line : lines.subList(2, lines.size())) {
        // A plain split on commas, so no field may contain a comma.
        String[] row = line.split(",");
        if (row[header.indexOf("region")].equals("North")) {
          // Adds up the North rows of each line, e.g. 10.50 and 4.25 for the same line give 14.75.
          // BigDecimal keeps the sum exact for the formatted comparison.
          sums.merge(row[header.indexOf("product_line")], new BigDecimal(row[header.indexOf("sales")]), BigDecimal::add);
        }
      }
    }
    return sums;
  }

  @Test
  public void selectSchemaListsTheSampleCatalogAndCube() throws Exception {
    HostExample.Answer page = Host.call("analyzer", Host.route("selectSchemaCommand"));
    String html = Host.text(page);
    assertEquals("text/html", page.mimeType);
    assertTrue(html, html.contains("SampleData"));
    assertTrue(html, html.contains("Sales"));
  }

  @Test
  public void theEditorForTheCubeGetsItsCatalogCubeAndFieldHelp() throws Exception {
    String html = page("editor", "catalog", "SampleData", "cube", "Sales");
    assertTrue(html, html.contains("var catalog = \"SampleData\";") && html.contains("var cube = \"Sales\";"));
    // The default user is admin, so the page must mark the user as administrator.
    assertTrue(html, html.contains("id=\"isAdministrator\" value=\"true\""));
    // A leftover "@{" would be an untranslated message key.
    assertFalse(html, html.contains("@{"));
    String fieldHelp = xmlIsland(html, "fieldHelp");
    for (String field : new String[] { "[Time].[Year]", "[Time].[Quarter]", "[Time].[Month]", "[Product].[Line]",
        "[Product].[Product]", "[Region].[Region]", "[Region].[City]", "[Measures].[Sales]", "[Measures].[Quantity]",
        "[Measures].[Average Price]" }) {
      // Each field must appear in quotes, so a name that only starts another one does not count.
      assertTrue(field + " in " + fieldHelp, fieldHelp.contains("\"" + field + "\""));
    }

    // the browser's locale is the request's, not the whole server's
    Locale serverLocale = Locale.getDefault();
    // The request carries its own locale, de_DE. Clearing the override afterwards keeps German out
    // of later tests, and the JVM default must be untouched.
    page("editor", "catalog", "SampleData", "cube", "Sales", "sessionLocale", "de_DE");
    LocaleHelper.parseAndSetLocaleOverride(null);
    assertEquals(serverLocale, Locale.getDefault());
  }

  @Test
  public void theEditorForASavedReportGetsTheReportsCatalogAndCubeButNoReportXml() throws Exception {
    String html = page("editor", "path", Host.saveReport(NORTH_BY_LINE, "pages"));
    assertTrue(html, html.contains("var catalog = \"SampleData\";") && html.contains("var cube = \"Sales\";"));
    // The editor takes catalog and cube from the saved file but embeds neither the report XML nor
    // its filter member.
    assertFalse(html, html.contains("[Region].[North]") || html.contains("report_xml"));
  }

  @Test
  public void theViewerShowsTheSavedReportWhoseXmlTheFileGives() throws Exception {
    String file = Host.saveReport(NORTH_BY_LINE, "pages");
    // The "::getReportXml" parameter makes the viewer answer with the report XML itself.
    HostExample.Answer xml = Host.call("viewer", "/", "path", file, "::getReportXml", "true");
    String reportXml = Host.text(xml);
    // The saved path element has the saved file's path as its folder instead of the "/public"
    // written in NORTH_BY_LINE.
    assertTrue(reportXml, reportXml.contains("<path name=\"pages\" folder=\"" + file + "\"/>")
        && reportXml.contains("catalog=\"SampleData\" cube=\"Sales\"")
        && reportXml.contains("<attribute formula=\"[Product].[Line]\"")
        && reportXml.contains("<member formula=\"[Region].[North]\""));
    String html = page("viewer", "path", file);
    assertTrue(html, html.contains("<h1>Sales</h1>") && html.contains("var catalog = \"SampleData\";"));
    // The viewer page must embed exactly that XML.
    assertEquals(reportXml, xmlIsland(html, "reportXml"));
    assertTrue(html, xmlIsland(html, "fieldHelp").contains("\"[Region].[City]\""));
  }

  @Test
  public void theFileBrowserShowsTheSavedReportsTitleAndAuthor() throws Exception {
    String info = Host.text(Host.call("fileinfo", "", "path", Host.saveReport(NORTH_BY_LINE, "pages")));
    // Takes the text up to and including the second newline: the first line is the title, "pages",
    // and the second the author, "admin".
    assertEquals("pages\nadmin\n", info.substring(0, info.indexOf('\n', info.indexOf('\n') + 1) + 1));
    assertTrue(info, info.endsWith("\nanalysisview"));
  }

  @Test
  public void theMdxOfASavedReportGivesTheNorthSalesByLine() throws Exception {
    // The mdx generator answers with text/txt, which is then run through the admin MDX page of the
    // same catalog.
    HostExample.Answer mdx = Host.call("mdx", "/", "path", Host.saveReport(NORTH_BY_LINE, "pages"));
    assertEquals("text/txt", mdx.mimeType);
    String result = Host.text(Host.call("analyzer", "/admin/mdx", "catalog", "SampleData", "mdx", Host.text(mdx)));
    // US symbols with grouping and two decimals, so 1234.5 is expected as "1,234.50".
    DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
    List<String> expected = new ArrayList<String>();
    List<String> actual = new ArrayList<String>();
    for (Map.Entry<String, BigDecimal> line : northSalesByLine().entrySet()) {
      expected.add("[Product].[" + line.getKey() + "]=" + format.format(line.getValue()));
    }
    // Pairs each subtotal label cell with the value cell that follows it.
    Matcher row = Pattern.compile("<td nowrap class='subTotal'>(.*?)</td><td class='cells'><div>(.*?)</div>").matcher(result);
    while (row.find()) {
      actual.add(row.group(1) + "=" + row.group(2));
    }
    // Row order matters: the page's rows must be in the sorted order of the CSV sums.
    assertEquals(result, expected, actual);
  }

  @Test
  public void theParameterUiPageGetsTheMessageBundle() throws Exception {
    String html = page("parameterUi", "path", Host.saveReport(NORTH_BY_LINE, "pages"));
    ResourceBundle messages = ResourceBundle.getBundle("resources.messages");
    // The page embeds the bundle as "key":"text" pairs, checked here with one key.
    assertTrue(html, html.contains("\"AccessDeniedAdministrator\":\"" + messages.getString("AccessDeniedAdministrator") + "\""));
    assertFalse(html, html.contains("@{"));
  }

  @Test
  public void theParameterXmlListsTheFilterParameterTheFormatAndTheFields() throws Exception {
    HostExample.Answer answer = Host.call("parameter", "/", "path", Host.saveReport(NORTH_BY_LINE, "pages"));
    assertEquals("text/xml", answer.mimeType);
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(answer.body)).getDocumentElement();
    List<String> items = new ArrayList<String>();
    // Every child is cast to Element, so the answer must carry no whitespace text between
    // elements.
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      Element e = (Element) n;
      // Parameters are named by name and output parameters by id, so joining both gives whichever
      // is set.
      items.add(e.getTagName() + ":" + e.getAttribute("name") + e.getAttribute("id"));
    }
    // The filter's parameter name comes first, then the format parameter, then the row attribute
    // and the measure as output parameters.
    assertEquals(Arrays.asList("parameter:Region", "parameter:ReportFormatType", "output-parameter:[Product].[Line]",
        "output-parameter:[Measures].[Sales]"), items);
    Element value = (Element) root.getElementsByTagName("value").item(0);
    // The first value element holds "North", the name part of the member [Region].[North].
    assertEquals("North", value.getAttribute("value"));
  }

  @Test
  public void templatesAreTranslatedAndTheChartDialogGetsTheFontList() throws Exception {
    ResourceBundle messages = ResourceBundle.getBundle("resources.messages");
    String raw = IOUtils.toString(PagesTest.class.getResourceAsStream("/templates/filterDlg.html"), StandardCharsets.UTF_8);
    StringBuffer expected = new StringBuffer();
    // Replaces every @{key} in the raw template with its bundle text. quoteReplacement keeps $ and
    // \ in messages literal. A key missing from the bundle throws MissingResourceException.
    Matcher key = Pattern.compile("@\\{([^}]*)\\}").matcher(raw);
    while (key.find()) {
      key.appendReplacement(expected, Matcher.quoteReplacement(messages.getString(key.group(1))));
    }
    key.appendTail(expected);
    // Exact equality, so the served template must differ from the raw one only by these
    // replacements.
    assertEquals(expected.toString(), Host.text(Host.call("analyzer", "/templates/filterDlg.html")));

    String chart = Host.text(Host.call("analyzer", "/templates/chartPropsDlg.html"));
    assertTrue(chart, chart.contains(messages.getString("dlgTrendNumberValue")) && !chart.contains("@{"));
    // Every font family of this JVM's graphics environment must appear as an option.
    for (String font : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
      assertTrue(font, chart.contains("<option value='" + font + "'>" + font + "</option>"));
    }
  }

  @Test
  public void chartPrintIsAvailableForTheVisualModelsOnly() throws Exception {
    // The first id under pentaho/visual/models gives "true", and the other id gives "false".
    assertEquals("true", Host.text(Host.call("analyzer", "/checkPrintAvailable", "vizId", "pentaho/visual/models/Bar")));
    assertEquals("false", Host.text(Host.call("analyzer", "/checkPrintAvailable", "vizId", "ccc_bar")));
  }

  @Test
  public void theAdminPagesShowTheMdxFormTheQueryLogAndThePool() throws Exception {
    // Without an mdx parameter the admin page is the form, with links to the log and the catalog's
    // cache clearing.
    String form = Host.text(Host.call("analyzer", "/admin/mdx", "catalog", "SampleData"));
    assertTrue(form, form.contains("<input type='hidden' name='catalog' value='SampleData'/>")
        && form.contains("<a href='log'") && form.contains("../ajax/clearCache?catalog=SampleData"));

    String query = "SELECT {[Measures].[Quantity]} ON COLUMNS FROM [Sales]";
    // Running a query puts it in the request log, where it appears HTML-escaped.
    Host.call("analyzer", "/admin/mdx", "catalog", "SampleData", "mdx", query);
    String log = Host.text(Host.call("analyzer", Host.route("reportRequestStatusCommand")));
    assertTrue(log, log.contains(StringEscapeUtils.escapeHtml(query)));

    ReportRequestService service = AnalyzerLifecycleListener.getInstance().getReportRequestService();
    String pool = Host.text(Host.call("analyzer", Host.route("threadPoolInfoCommand")));
    // The page must show the pool sizes the live service reports.
    assertTrue(pool, pool.contains("<tr><td>corePoolSize</td><td>" + service.getCorePoolSize() + "</td>")
        && pool.contains("<tr><td>maximumPoolSize</td><td>" + service.getMaximumPoolSize() + "</td>"));
  }

  @Test
  public void aUserWhoIsNoAdministratorIsRefusedTheAdminPagesAndMarkedSoInTheEditor() throws Exception {
    for (String path : new String[] { "/admin/mdx", Host.route("reportRequestStatusCommand"),
        Host.route("threadPoolInfoCommand") }) {
      String page = asJoe("/analyzer" + path, "catalog", "SampleData");
      // Each of the three admin routes answers joe with just this text.
      assertEquals("Access Denied Administrator", page);
    }
    String editor = asJoe("/editor/", "catalog", "SampleData", "cube", "Sales");
    // The editor still opens for joe but marks him as no administrator.
    assertTrue(editor, editor.contains("id=\"isAdministrator\" value=\"false\""));
  }

  @Test
  public void anUnknownPathGivesTheErrorPage() throws Exception {
    String page = Host.text(Host.call("analyzer", "/no/such/page"));
    // The error page writes the exception text with each space as &nbsp;.
    assertTrue(page, page.startsWith("java.lang.RuntimeException:&nbsp;No&nbsp;controller&nbsp;mapping&nbsp;for:&nbsp;/no/such/page"));
  }

  @Test
  public void theEditorWithoutCatalogOrWithACubeWithoutMetadataFails() throws Exception {
    try {
      Host.call("editor", "/");
      fail("an editor without catalog and cube");
    } catch (ServiceException e) {
      // Without catalog and cube, the ServiceException reaches the test out of Host.call with no
      // message.
      assertNull(e.getMessage());
    }
    try {
      Host.call("editor", "/", "catalog", "SampleData", "cube", "Nothing");
      fail("an editor for a cube without metadata");
    } catch (ServiceException e) {
      String expected = ResourceBundle.getBundle("resources.messages").getString("MissingCubeHelp");
      // The message is MissingCubeHelp filled with the cube as {0} and the catalog as {1}.
      assertEquals(java.text.MessageFormat.format(expected, "Nothing", "SampleData"), e.getMessage());
    }
  }
}
