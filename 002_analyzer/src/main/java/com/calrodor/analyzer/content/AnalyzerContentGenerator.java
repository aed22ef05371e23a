/*
 * Routes each Analyzer plugin request to a view or action handler based on the path parameter, and
 * sends that handler's output to a single response content item. createContent binds the user
 * session to the application context and reads the path and request parameter providers. It then
 * opens the output stream, as XML for the parameters path and HTML otherwise, and walks an if/else
 * chain of exact and prefix path matches. Each branch builds a handler from the request
 * parameters, content item and stream. Exceptions that escape a branch are written back as escaped
 * text, with a stack trace for administrators, and the stream is flushed and closed at the end.
 */
package com.calrodor.analyzer.content;

import com.calrodor.analyzer.content.view.ActionGenerator;
import com.calrodor.analyzer.content.view.AdminHandler;
import com.calrodor.analyzer.content.view.BackgroundGenerator;
import com.calrodor.analyzer.content.view.DrillGenerator;
import com.calrodor.analyzer.content.view.EditorContentGenerator;
import com.calrodor.analyzer.content.view.ParametersGenerator;
import com.calrodor.analyzer.content.view.ReportActionGenerator;
import com.calrodor.analyzer.content.view.SubscriptionActionGenerator;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.util.PackedString;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.ILogger;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.engine.services.solution.BaseContentGenerator;
import org.pentaho.platform.util.UUIDUtil;
import org.pentaho.platform.util.messages.LocaleHelper;

/**
 * Top-level coordination handler for servicing Analyzer plugin requests. 
 */
public class AnalyzerContentGenerator extends BaseContentGenerator {


  /**
   * Most route strings are built from PackedString long arrays via toString() once, when the class
   * loads. Changing such a route means changing its array, while the literal constants further
   * down are plain paths.
   */
  private static final String PATH = new PackedString(new long[]{-8699080407533402663L,3663570451275350419L}).toString();
  private static final String ADMIN_ACTION_PATH = new PackedString(new long[]{1488748983027159469L,8037443199289996043L,-8524896908314523115L}).toString();
  private static final String ADMIN_VIEW_PATH = new PackedString(new long[]{9089042110420759044L,6721601453876488208L,6197163728116406528L}).toString();
  private static final String ADMIN_PREFIX = new PackedString(new long[]{-4272621033722749143L,5059398851418737370L}).toString();
  private static final String ACTION_PATH = new PackedString(new long[]{3805124693313729282L,900322960833518544L,-6207035922519168166L}).toString();
  private static final String NOT_IMPLEMENTED_PATH = new PackedString(new long[]{-5530810170890684901L,-5976574328333371363L,-1577240367058587397L,588902495245701724L,-3062465074872324014L}).toString();
  private static final String SAVE_REPORT_PATH = new PackedString(new long[]{-2594484899342849349L,4251273089464043155L,5731786465575635124L}).toString();
  private static final String DOWNLOAD_REPORT_PATH = new PackedString(new long[]{5430430782455789410L,6233555521779894379L,3919563329293110113L,2860125400625779415L}).toString();
  private static final String CANCEL_REQUEST_PATH = new PackedString(new long[]{2447426930863178748L,7431057414138226069L,-3292589024747193231L,1186141169730284492L}).toString();
  private static final String CLEAR_CACHE_PATH = new PackedString(new long[]{7663439686326809066L,-1477875860979142522L,-4280881029837909231L}).toString();
  private static final String CHECK_CALCULATED_MEASURE_PATH = new PackedString(new long[]{-3412772347153827326L,8292346725255019389L,-5634214032067573550L,-4388013090524521733L,-7231280870880549759L}).toString();
  private static final String MEMBERS_PATH = new PackedString(new long[]{-2646092675628616154L,-2259247730642032010L,-2489226755058188811L}).toString();
  private static final String REPORT_ACTION_ALT_PATH = new PackedString(new long[]{2324242878111452233L,324505451586979573L,-7411320114144644369L,-3322320056931629435L}).toString();
  private static final String REPORT_DATA_PATH = new PackedString(new long[]{3652447313438779631L,4913629165039429823L,7400215075626142117L,-2932611565623556014L}).toString();
  private static final String REPORT_ACTION_PATH = new PackedString(new long[]{-4507722911096528316L,-4090964528938699035L,4398004183304944262L,4888691338845600461L}).toString();
  private static final String AJAX_PREFIX = new PackedString(new long[]{-869157784481635782L,-7638675151527973700L}).toString();
  private static final String VIEWER = new PackedString(new long[]{-5621233820902400560L,3195862339032863880L}).toString();
  private static final String FLUSH_COMMAND = new PackedString(new long[]{8302917904686071189L,-4800717385976026959L}).toString();
  private static final String DEFAULT_COMMAND = new PackedString(new long[]{4671926524285795206L,1369425773692353708L}).toString();
  private static final String COMMAND_PARAM = new PackedString(new long[]{-1291631820144036825L,314159954563171643L}).toString();
  private static final String EDITOR_PREFIX = new PackedString(new long[]{8891573648174159521L,-7115190886748777402L}).toString();
  private static final String IGNORED_PATH = new PackedString(new long[]{7792928032556113849L,9081895459941830380L,-3483153391604432471L}).toString();

  /**
   * Also the path used when no path provider is supplied.
   */
  private static final String BACKGROUND = "/background";
  private static final String SCHEDULE = "/schedule";
  private static final String PARAMETERS = "/parameters";
  private static final String DRILL = "/drill";
  private static final String DRILL_CSV = "/drill/getReportDrillCSV";
  private static final String TEMPLATE = "/templates/";
  private static final String AJAX_PARSE_REPORT = "/ajax/parseReport";
  private static final String AJAX_LOOKUP_XMI_ID = "/ajax/lookupXmiId";
  private static final String ADMIN_MDX = "/admin/mdx";

  private static final String LOG_NAME = "ANALYZER";
  private static final String MIMETYPE = "text/html";
  
  public static final String NAME = "analyzer"; //$NON-NLS-1$

  /**
   * Process requests from Pentaho platform paths, this is one giant if/else which figures out which controller method to use
   */
  public void createContent() {
    
    final IContentItem contentItem;
    OutputStream out = null;
    
    // The session is set on the lifecycle listener's application context before any handler is
    // built, so handlers that read it see this request's user.
    AnalyzerLifecycleListener.getInstance().getCVAppContext().setSession(userSession);

    // Fetched before the try block so the outer catch can log a localized error message.
    LocalizationService localizationService = AnalyzerLifecycleListener.getInstance().getLocalizationService();

    // Each call gets a fresh UUID instance id, which also names the output content item below.
    this.setLoggingLevel(ILogger.DEBUG);
    this.setInstanceId(UUIDUtil.getUUIDAsString());
    this.genLogIdFromInfo(instanceId, LOG_NAME, ""); //$NON-NLS-1$
    
    IParameterProvider requestParams = null;

    // May be null; path then keeps the BACKGROUND default.
    final IParameterProvider pathProvider = (IParameterProvider) parameterProviders.get(PATH);
    
    // When the request provider is missing, solution stays null and an empty string is passed as
    // the solution when the content item is created.
    requestParams = (IParameterProvider) parameterProviders.get("request"); //$NON-NLS-1$

    
    String solution = null;

    if (requestParams != null) {
      solution = requestParams.getStringParameter("solution", null); //$NON-NLS-1$
    }

    String mimetype = MIMETYPE;
    String path = BACKGROUND;
    
    if (pathProvider != null) {
      // Only the parameters path switches the mime type to text/xml; every other route, including
      // template files, is opened as text/html.
      path = pathProvider.getStringParameter(PATH, ""); //$NON-NLS-1$
      if (path.equals(PARAMETERS)) {
        mimetype = "text/xml"; //$NON-NLS-1$  
      }  
       
    }
    
    
    // The content item and its stream are created before dispatch, so the same stream carries both
    // the handler output and any error text written in the catch blocks.
    contentItem = outputHandler.getOutputContentItem("response", "content", solution == null ? "" : solution, instanceId, mimetype); //$NON-NLS-1$ //$NON-NLS-2$
    out = contentItem.getOutputStream(itemName);

    try {

      // Branch order matters: the prefix tests claim every path that starts with their prefix, so
      // an exact path sharing one of those prefixes must be tested before it.
      if (path.equals(IGNORED_PATH)) {
        // nothing to do for this path
      } else if (path.startsWith(EDITOR_PREFIX)) {
        final EditorContentGenerator editor = new EditorContentGenerator(requestParams, contentItem, out);
        // The servlet request is taken from the path provider under a PackedString key and cast;
        // the editor receives only its server port.
        editor.setServerPort(((ServletRequest) pathProvider.getParameter(new PackedString(new long[]{-7206158766326739707L,3104973146650628939L,-7814280374740098354L}).toString())).getServerPort());

        // check our command and handle appropriately
        final String command = requestParams.getStringParameter(AnalyzerContentGenerator.COMMAND_PARAM, AnalyzerContentGenerator.DEFAULT_COMMAND);
        // An absent command defaults to DEFAULT_COMMAND, so a plain request writes the editor for
        // the cube; any command other than the two known ones throws and reaches the outer catch.
        if (command.equals(AnalyzerContentGenerator.DEFAULT_COMMAND)) {
          editor.writeEditorForCube();
        } else if (command.equals(AnalyzerContentGenerator.FLUSH_COMMAND)) {
          editor.flushAndWrite();
        } else {
          throw new RuntimeException("Unknown command: " + command);
        }

      } else if (path.startsWith(AJAX_PREFIX)) {

        // handles ajax requests
        final ReportActionGenerator ajax = new ReportActionGenerator(requestParams, contentItem, out);

        // Each ajax request goes through logRequest before dispatch, including ones that later
        // fail.
        ajax.logRequest(requestParams);

        ajax.setServerName(((ServletRequest) pathProvider.getParameter(new PackedString(new long[]{-7206158766326739707L,3104973146650628939L,-7814280374740098354L}).toString())).getServerName());

        try {

          // REPORT_ACTION_PATH and REPORT_ACTION_ALT_PATH both call handleReportAction. An ajax
          // path that matches none of these tests writes nothing and raises no error.
          if (path.equals(REPORT_ACTION_PATH)) {
            ajax.handleReportAction();
          } else if (path.equals(REPORT_DATA_PATH)) {
            ajax.writeReportData();
          } else if (path.equals(REPORT_ACTION_ALT_PATH)) {
            ajax.handleReportAction();
          } else if (path.equals(MEMBERS_PATH)) {
            ajax.writeMembersJson();
          } else if (path.equals(CHECK_CALCULATED_MEASURE_PATH)) {
            ajax.checkCalculatedMeasure();
          } else if (path.equals(CLEAR_CACHE_PATH)) {
            ajax.clearCache();
          } else if (path.equals(CANCEL_REQUEST_PATH)) {
            ajax.cancelRequest();
          } else if (path.equals(DOWNLOAD_REPORT_PATH)) {
            ajax.downloadReport();
          } else if (path.equals(SAVE_REPORT_PATH)) {
            ajax.saveReport();
          } else if (path.equals(AJAX_PARSE_REPORT)) {
            ajax.parseReportDefinition();
          } else if (path.equals(AJAX_LOOKUP_XMI_ID)) {
            ajax.getCubeDomainId();
          } else if (path.equals(NOT_IMPLEMENTED_PATH)) {
            // Thrown inside the inner try, so it is reported through AjaxUtils rather than through
            // the outer catch.
            throw new RuntimeException("Not implemented");
          }
        } catch (final Throwable t) {
          // The inner catch takes Throwable, so ajax failures, Errors included, never reach the
          // outer catch. The writer is also told whether the current user is a Pentaho
          // administrator.
          com.calrodor.analyzer.util.AjaxUtils.writeErrorMessage(t, out, SecurityHelper.isPentahoAdministrator(userSession));
        }

      } else if (path.equals(ACTION_PATH)) {
        final ActionGenerator ag = new ActionGenerator(requestParams, contentItem, out);
        ag.generate();
      } else if (path.startsWith(ADMIN_PREFIX)) {
        final AdminHandler admin = new AdminHandler(requestParams, contentItem, out);
        // An admin-prefixed path other than these three writes nothing.
        if (path.equals(ADMIN_VIEW_PATH)) {
          admin.handleAdminView();
        } else if (path.equals(ADMIN_ACTION_PATH)) {
          admin.handleAdminAction();
        } else if (path.equals(ADMIN_MDX)) {
          admin.handleMdx();
        }
      } else if (path.equals(BACKGROUND)) {

        final BackgroundGenerator background = new BackgroundGenerator(requestParams, contentItem, out);
        background.execute();

      } else if (path.equals(SCHEDULE)) {
        // paths related to coordinating scheduling
        final String command = requestParams.getStringParameter("command", null); //$NON-NLS-1$
        
        final SubscriptionActionGenerator subAction = new SubscriptionActionGenerator(requestParams, contentItem, out);
        
        // The comparisons are written as "new".equals(command), so a missing command reaches the
        // else branch and throws "Unknown command: null".
        if ("new".equals(command)) {
          subAction.writeScheduleList();
        } else if ("save".equals(command)) {
          subAction.save();
        } else if ("edit".equals(command)) {
          subAction.writeEditSubscription();
        } else {
          throw new RuntimeException("Unknown command: " + command);
        }

      } else if (path.equals(PARAMETERS)) {

        // return parameter definitions
        final ParametersGenerator parameters = new ParametersGenerator(requestParams, contentItem, out);
        parameters.writeParameters();

      } else if (path.equals(DRILL)) {

        final DrillGenerator actionGenerator = new DrillGenerator(requestParams, contentItem, out);
        actionGenerator.writeDrill();

      } else if (path.equals(DRILL_CSV)) {

        final DrillGenerator actionGenerator = new DrillGenerator(requestParams, contentItem, out);
        actionGenerator.writeReportDrillCsv();

      } else {

        // template handler section

        if (path.startsWith(TEMPLATE)) {

          final LocalizationService locales = AnalyzerLifecycleListener.getInstance().getLocalizationService();

          String result = null;

          // The chart properties dialog is fetched with the flag false, has its font placeholder
          // replaced by the option list, and is then passed to translateTemplate. Every other
          // template is fetched with the flag true and written as returned.
          if (path.endsWith("chartPropsDlg.html")) {
            // The substring drops the TEMPLATE prefix, so "/templates/x/chartPropsDlg.html"
            // requests the template "x/chartPropsDlg.html".
            result = locales.translateTemplate(locales.getTemplate(path.substring(TEMPLATE.length()), false).replace(
                "@{contentGenerator.fontOptions}", getFontOptions()));

          } else {

            result = locales.getTemplate(path.substring(TEMPLATE.length()), true);
          }
          // Encoded with the system encoding; the stream is flushed here and again before it is
          // closed at the end.
          out.write(result.getBytes(LocaleHelper.getSystemEncoding()));
          out.flush();

        } else {
          throw new RuntimeException("No controller mapping for: " + path);
        }
      }

    } catch (final Exception e) {
      // Catches Exception only, so an Error thrown outside the ajax branch is not written to the
      // response.
      try {
        if (out != null) {
          // A null message skips the text output, but the error is still logged below.
          if (e.getMessage() != null) {
            writeString(out, escapeHtml(e.getMessage()));
          }

          error(localizationService.getString("ErrorContentGenerator"), e);

          // Only administrators get the stack trace. It is HTML-escaped first and then has
          // newlines turned into <br/>, spaces into &nbsp; and tabs into four &nbsp;, so the
          // inserted tags are not escaped and indentation survives. For example, "\tat X" becomes
          // "&nbsp;&nbsp;&nbsp;&nbsp;at&nbsp;X".
          if (SecurityHelper.isPentahoAdministrator(userSession)) {
            final ByteArrayOutputStream outStr = new ByteArrayOutputStream();
            final PrintWriter printWriterOut = new PrintWriter(outStr);

            e.printStackTrace(printWriterOut);
            printWriterOut.flush();

            String outString = escapeHtml(outStr.toString());
            outString = outString.replace("\n", "\n<br/>").replace(" ", "&nbsp;").replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");

            writeString(out, outString);
          }
        }
      } catch (final IOException unusedIOException) {
      }
    }

    // A flush failure is logged at both error and debug level. close runs in finally whether or
    // not flush succeeds, and any failure from close is ignored.
    if (out != null) {

      try {
        out.flush();
      } catch (final Exception e) {

        error("Error flushing Analyzer OutputStream: " + e.getMessage());
        debug("Error flushing Analyzer OutputStream", e);

      } finally {
        try {
          out.close();
        } catch (final Exception unusedException) {
        }
      }
    }
  }

  @Override
  public Log getLogger() {
    return LogFactory.getLog(AnalyzerContentGenerator.class);
  }

  private void writeString(final OutputStream out, final String s) throws IOException {
    out.write(s.getBytes(LocaleHelper.getSystemEncoding()));
  }

  /**
   * The ampersand is replaced first so the entities produced by the later replacements are not
   * escaped again; for example, "<a&b>" becomes "&lt;a&amp;b&gt;".
   */
  private String escapeHtml(final String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }
  
  /**
   * Builds one option element per font family name in the local graphics environment, using the
   * name as both value and label; for example, "Serif" becomes <option
   * value='Serif'>Serif</option>.
   */
  private String getFontOptions() {
    final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    final String[] availableFontNames = ge.getAvailableFontFamilyNames();
    final StringBuffer out = new StringBuffer();
    for (String name : availableFontNames) {

      out.append("<option value='");
      out.append(name).append("'>");
      out.append(name).append("</option>");
    }
    return out.toString();
  }

}
