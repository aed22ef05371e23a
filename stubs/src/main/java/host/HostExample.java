// Host example: stands in for the BI server's loading and serving of the plug-in. It sets up the
// server stand-in (repository folder, the sample catalog, a session, the plug-in manager), calls
// the plug-in's lifecycle listener and serves its content generators over HTTP on localhost:
// GET or POST /<generator>/<path>?<params>, /action?path=<file>&format=PDF|EXCEL|CSV for the
// report action, and /fileinfo?path=<file> for what the file browser shows of a saved report.
package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calrodor.analyzer.content.AnalyzerContentGenerator;
import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.content.EditorContentGenerator;
import com.calrodor.analyzer.content.MDXContentGenerator;
import com.calrodor.analyzer.content.ParameterContentGenerator;
import com.calrodor.analyzer.content.ParameterUiContentGenerator;
import com.calrodor.analyzer.content.ViewerContentGenerator;
import com.calrodor.analyzer.content.controller.AnalyzerAction;
import com.calrodor.analyzer.repo.AnalyzerFileInfoGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.pentaho.metadata.model.Domain;
import org.pentaho.metadata.model.LogicalModel;
import org.pentaho.metadata.model.olap.OlapCube;
import org.pentaho.metadata.repository.IMetadataDomainRepository;
import org.pentaho.metadata.repository.InMemoryMetadataDomainRepository;
import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.api.engine.IContentGenerator;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPluginManager;
import org.pentaho.platform.api.engine.IPluginResourceLoader;
import org.pentaho.platform.api.engine.SolutionFileMetaAdapter;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.data.simple.SimpleRepositoryFileData;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.engine.core.output.SimpleOutputHandler;
import org.pentaho.platform.engine.core.solution.FileInfo;
import org.pentaho.platform.engine.core.solution.SimpleParameterProvider;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.StandaloneSession;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.engine.services.solution.SimpleContentGenerator;
import org.pentaho.platform.plugin.action.mondrian.catalog.CatalogService;
import org.pentaho.platform.plugin.action.mondrian.catalog.IMondrianCatalogService;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianCatalog;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianCube;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianSchema;
import org.pentaho.platform.plugin.services.importer.IPlatformImporter;
import org.pentaho.platform.plugin.services.pluginmgr.PluginManager;
import org.pentaho.platform.plugin.services.pluginmgr.PluginResourceLoader;
import org.pentaho.platform.repository2.unified.fs.FileSystemRepository;
import org.pentaho.platform.web.http.api.resources.FileResourceContentGenerator;

public class HostExample {
  private final PluginManager pluginManager = new PluginManager();
  private final SolutionFileMetaAdapter fileInfoProvider = new AnalyzerFileInfoGenerator();
  private StandaloneSession session;
  private HttpServer server;

  /** Sets up the server stand-in in the folder root for a user with the given roles. */
  public HostExample(File root, String user, String... roles) throws Exception {
    session = new StandaloneSession(user, roles);
    PentahoSessionHolder.setSession(session);
    PentahoSystem.setSolutionRoot(new File(root, "solution"));
    new File(root, "solution/system/analyzer").mkdirs();
    FileSystemRepository repository = new FileSystemRepository(new File(root, "repository"));
    PentahoSystem.registerObject(IUnifiedRepository.class, repository);
    PentahoSystem.registerObject(IPlatformImporter.class, repository);
    PentahoSystem.registerObject(IPluginResourceLoader.class, new PluginResourceLoader());
    PentahoSystem.registerObject(IPluginManager.class, pluginManager);
    // Any action is allowed only when the session user is an administrator, and no other role is
    // granted anything; the Pentaho server grants actions to other roles through its role
    // bindings.
    PentahoSystem.registerObject(IAuthorizationPolicy.class,
        action -> SecurityHelper.isPentahoAdministrator(PentahoSessionHolder.getSession()));

    CatalogService catalogs = new CatalogService();
    catalogs.addCatalog(new MondrianCatalog("SampleData", "/sample/SampleData.xml",
        new MondrianSchema("SampleData", Arrays.asList(new MondrianCube("Sales", "Sales")), new String[0])));
    PentahoSystem.registerObject(IMondrianCatalogService.class, catalogs);
    InMemoryMetadataDomainRepository domains = new InMemoryMetadataDomainRepository();
    Domain domain = new Domain("SampleData.xmi");
    LogicalModel model = new LogicalModel();
    model.setProperty("MondrianCatalogRef", "SampleData");
    model.setProperty("olap_cubes", new ArrayList<OlapCube>(Arrays.asList(new OlapCube("Sales"))));
    domain.getLogicalModels().add(model);
    domains.storeDomain(domain);
    PentahoSystem.registerObject(IMetadataDomainRepository.class, domains);

    pluginManager.addContentGenerator("analyzer", AnalyzerContentGenerator::new);
    // the plug-in's exports ask for its own generator under the file type's id to print charts
    pluginManager.addContentGenerator("xanalyzer", AnalyzerContentGenerator::new);
    pluginManager.addContentGenerator("editor", EditorContentGenerator::new);
    pluginManager.addContentGenerator("viewer", ViewerContentGenerator::new);
    pluginManager.addContentGenerator("mdx", MDXContentGenerator::new);
    pluginManager.addContentGenerator("parameterUi", ParameterUiContentGenerator::new);
    pluginManager.addContentGenerator("parameter", ParameterContentGenerator::new);
    pluginManager.addContentGenerator("cgg", ChartPrintRenderer::new);

    AnalyzerLifecycleListener listener = new AnalyzerLifecycleListener();
    listener.init();
    listener.loaded();
  }

  /** Later requests run for this user with these roles. */
  public void setUser(String user, String... roles) {
    session = new StandaloneSession(user, roles);
  }

  /** Serves the plug-in on localhost at the given port (0 picks a free one); returns the port. */
  public int serve(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** One request: the generator's answer and its mime type. */
  public static class Answer {
    public final String mimeType;
    public final byte[] body;

    Answer(String mimeType, byte[] body) {
      this.mimeType = mimeType;
      this.body = body;
    }
  }

  /** Hands /<generator>/<path> with its parameters to the content generator, or runs the action. */
  public Answer request(String uriPath, Map<String, Object> params) throws Exception {
    PentahoSessionHolder.setSession(session);
    String[] parts = uriPath.replaceFirst("^/", "").split("/", 2);
    String path = "/" + (parts.length > 1 ? parts[1] : "");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (parts[0].equals("fileinfo")) {
      String file = (String) params.get("path");
      IUnifiedRepository repository = PentahoSystem.get(IUnifiedRepository.class);
      FileInfo info = (FileInfo) fileInfoProvider.getFileInfo(() -> file, repository.getDataForRead(
          repository.getFile(file).getId(), SimpleRepositoryFileData.class).getInputStream());
      return new Answer("text/plain", (info.getTitle() + "\n" + info.getAuthor() + "\n" + info.getDescription()
          + "\n" + info.getDisplayType()).getBytes(StandardCharsets.UTF_8));
    }
    if (parts[0].equals("action")) {
      AnalyzerAction action = new AnalyzerAction();
      Map<String, Object> args = new HashMap<String, Object>(params);
      args.put("REPORT_FORMAT_TYPE", args.remove("format"));
      action.setVarArgs(args);
      action.setFilePath((String) params.get("path"));
      action.setOutputStream(out);
      action.execute();
      return new Answer(action.getMimeType(null), out.toByteArray());
    }
    IContentGenerator generator = pluginManager.getContentGenerator(parts[0], null);
    if (generator == null) {
      return null;
    }
    Map<String, Object> pathParams = new HashMap<String, Object>();
    pathParams.put("cmd", path);
    pathParams.put("path", path);
    // The file content generators (e.g. /parameter?path=...) take that file from the path provider.
    RepositoryFile file = params.get("path") instanceof String
        ? PentahoSystem.get(IUnifiedRepository.class).getFile((String) params.get("path")) : null;
    if (file != null) {
      pathParams.put("file", file);
    }
    Map<String, IParameterProvider> providers = new HashMap<String, IParameterProvider>();
    providers.put("path", new SimpleParameterProvider(pathParams));
    providers.put("request", new SimpleParameterProvider(params));
    SimpleOutputHandler outputHandler = new SimpleOutputHandler(out, false);
    generator.setSession(session);
    generator.setParameterProviders(providers);
    generator.setOutputHandler(outputHandler);
    generator.createContent();
    String mimeType = outputHandler.getContentItem().getMimeType();
    if (generator instanceof FileResourceContentGenerator) {
      mimeType = ((FileResourceContentGenerator) generator).getMimeType();
    } else if (mimeType == null && generator instanceof SimpleContentGenerator) {
      mimeType = ((SimpleContentGenerator) generator).getMimeType();
    }
    return new Answer(mimeType, out.toByteArray());
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String query = exchange.getRequestURI().getRawQuery();
      String form = new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
      Map<String, Object> params = parseParams((query == null ? "" : query) + "&" + form);
      Answer answer = request(exchange.getRequestURI().getPath(), params);
      int status = answer == null ? 404 : 200;
      byte[] body = answer == null ? new byte[0] : answer.body;
      if (answer != null && answer.mimeType != null) {
        exchange.getResponseHeaders().set("Content-Type", answer.mimeType);
      }
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    } catch (Throwable e) {
      e.printStackTrace();
      byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(500, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }

  /** Parses a query string; a repeated name gives a String[]. */
  static Map<String, Object> parseParams(String query) {
    Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
    for (String pair : query.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      values.computeIfAbsent(name, n -> new ArrayList<String>()).add(value);
    }
    Map<String, Object> params = new HashMap<String, Object>();
    values.forEach((name, list) -> params.put(name, list.size() == 1 ? list.get(0) : list.toArray(new String[0])));
    return params;
  }

  /** Arguments: port, user name, roles (e.g. 8080 admin Administrator). */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    String user = args.length > 1 ? args[1] : "admin";
    String[] roles = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[] { "Administrator" };
    File root = Files.createTempDirectory("analyzer-host").toFile();
    HostExample host = new HostExample(root, user, roles);
    System.out.println("Serving on http://localhost:" + host.serve(port) + "/ (files in " + root + ")");
  }
}
