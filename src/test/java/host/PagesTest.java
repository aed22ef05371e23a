package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pages the browser opens, through the host example. */
public class PagesTest {

  @Test
  public void selectSchemaListsTheSampleCatalogAndCube() throws Exception {
    HostExample.Answer page = Host.call("analyzer", Host.route("selectSchemaCommand"));
    String html = Host.text(page);
    assertEquals("text/html", page.mimeType);
    assertTrue(html, html.contains("SampleData"));
    assertTrue(html, html.contains("Sales"));
  }
}
