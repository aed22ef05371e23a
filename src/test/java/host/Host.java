package host;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.calrodor.analyzer.content.AnalyzerContentGenerator;

/** The host example, started once for all tests, and the plug-in's routes as the code computes them. */
public final class Host {
  private static HostExample host;

  private Host() {
  }

  public static synchronized HostExample get() throws Exception {
    if (host == null) {
      host = new HostExample(Files.createTempDirectory("analyzer-test").toFile(), "admin", "Administrator");
    }
    host.setUser("admin", "Administrator");
    return host;
  }

  /** The value of a route constant of AnalyzerContentGenerator, as the class computes it. */
  public static String route(String constantName) throws Exception {
    Field field = AnalyzerContentGenerator.class.getDeclaredField(constantName);
    field.setAccessible(true);
    return (String) field.get(null);
  }

  /** A request to /<generator><path> with name/value pairs; the answer. */
  public static HostExample.Answer call(String generator, String path, String... nameValues) throws Exception {
    Map<String, Object> params = new HashMap<String, Object>();
    for (int i = 0; i < nameValues.length; i += 2) {
      params.put(nameValues[i], nameValues[i + 1]);
    }
    return get().request("/" + generator + path, params);
  }

  /** Saves a report XML through the plug-in's save route as /public/<name>.xanalyzer; returns that file path. */
  public static String saveReport(String reportXml, String name) throws Exception {
    String file = "/public/" + name + ".xanalyzer";
    call("analyzer", route("saveReportCommand"), "reportXML", reportXml, "action", "saveAs", "name", name, "path", file);
    return file;
  }

  public static String text(HostExample.Answer answer) {
    return new String(answer.body, StandardCharsets.UTF_8);
  }
}
