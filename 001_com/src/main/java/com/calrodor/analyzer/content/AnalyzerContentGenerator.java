package com.calrodor.analyzer.content;

import com.calrodor.analyzer.content.controller.ChartPrintGenerator;
import com.calrodor.analyzer.content.controller.CubeModelContentGenerator;
import com.calrodor.analyzer.content.controller.DateLookupContentGenerator;
import com.calrodor.analyzer.content.controller.DrillThroughContentGenerator;
import com.calrodor.analyzer.content.controller.MdxAdminContentGenerator;
import com.calrodor.analyzer.content.controller.AlertContentController;
import com.calrodor.analyzer.content.controller.ReportContentHandler;
import com.calrodor.analyzer.content.controller.RepositoryFileReportGenerator;
import com.calrodor.analyzer.content.controller.SelectSchemaGenerator;
import com.calrodor.analyzer.report.ReportQueryLog;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.AbstractServiceException;
import com.calrodor.analyzer.util.SeededStringCodec;
import com.calrodor.analyzer.util.AjaxMessageWriter;
import com.calrodor.commons.dsc.ContentDeliveryException;
import com.calrodor.plugin.core.ErrorMessageFormatter;

import java.awt.GraphicsEnvironment;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.encoder.Encode;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.engine.services.solution.BaseContentGenerator;
import org.pentaho.platform.util.UUIDUtil;
import org.pentaho.platform.util.messages.LocaleHelper;

/**
 * Routes one plugin request to a controller chosen by its "cmd" path and writes the result to the
 * "response" content item. The output stream is flushed and closed here unless an exception
 * escapes.
 */
public class AnalyzerContentGenerator extends BaseContentGenerator implements Serializable {

  private static final long serialVersionUID = 7346204723974033745L;

  /**
   * These routing strings are decoded once, when the class loads. Dispatch compares paths against
   * the decoded values, so changing an array changes which requests match.
   */
  static private final String pathProviderKey =
      new SeededStringCodec( new long[] { -8699080407533402663L, 3663570451275350419L } ).toString();
  static private final String threadPoolInfoCommand =
      new SeededStringCodec( new long[] { 1488748983027159469L, 8037443199289996043L, -8524896908314523115L } )
          .toString();
  static private final String reportRequestStatusCommand =
      new SeededStringCodec( new long[] { 9089042110420759044L, 6721601453876488208L, 6197163728116406528L } )
          .toString();
  static private final String adminPathPrefix =
      new SeededStringCodec( new long[] { -4272621033722749143L, 5059398851418737370L } ).toString();

  static private final String unimplementedCommand =
      new SeededStringCodec( new long[] { -5530810170890684901L, -5976574328333371363L, -1577240367058587397L,
          588902495245701724L, -3062465074872324014L } ).toString();
  static private final String saveReportCommand =
      new SeededStringCodec( new long[] { -2594484899342849349L, 4251273089464043155L, 5731786465575635124L } )
          .toString();
  static private final String downloadReportCommand =
      new SeededStringCodec( new long[] { 5430430782455789410L, 6233555521779894379L, 3919563329293110113L,
          2860125400625779415L } ).toString();
  static private final String hasReportCommand =
      new SeededStringCodec( new long[] { 2447426930863178748L, 7431057414138226069L, -3292589024747193231L,
          1186141169730284492L } ).toString();
  static private final String clearCacheCommand =
      new SeededStringCodec( new long[] { 7663439686326809066L, -1477875860979142522L, -4280881029837909231L } )
          .toString();
  static private final String validateMeasureCommand =
      new SeededStringCodec( new long[] { -3412772347153827326L, 8292346725255019389L, -5634214032067573550L,
          -4388013090524521733L, -7231280870880549759L } ).toString();
  static private final String getMembersCommand =
      new SeededStringCodec( new long[] { -2646092675628616154L, -2259247730642032010L, -2489226755058188811L } )
          .toString();
  static private final String handleActionAltCommand =
      new SeededStringCodec( new long[] { 2324242878111452233L, 324505451586979573L, -7411320114144644369L,
          -3322320056931629435L } ).toString();
  static private final String writeReportCommand =
      new SeededStringCodec( new long[] { 3652447313438779631L, 4913629165039429823L, 7400215075626142117L,
          -2932611565623556014L } ).toString();
  static private final String handleActionCommand =
      new SeededStringCodec( new long[] { -4507722911096528316L, -4090964528938699035L, 4398004183304944262L,
          4888691338845600461L } ).toString();
  static private final String ajaxPathPrefix =
      new SeededStringCodec( new long[] { -869157784481635782L, -7638675151527973700L } ).toString();
  static private final String cubeMetadataPrefix =
      new SeededStringCodec( new long[] { -5621233820902400560L, 3195862339032863880L } ).toString();
  static private final String cubeMetadataPrefixAlt =
      new SeededStringCodec( new long[] { 8891573648174159521L, -7115190886748777402L } ).toString();

  static private final String selectSchemaCommand =
      new SeededStringCodec( new long[] { 7792928032556113849L, 9081895459941830380L, -3483153391604432471L } )
          .toString();
  /**
   * Plain literal paths, matched with equals or startsWith exactly as written.
   */
  static private final String checkPrintAvailablePath = "/checkPrintAvailable";
  static private final String drillPath = "/drill";
  static private final String drillCsvPath = "/drillCSV";
  static private final String templatesPathPrefix = "/templates/";
  static private final String parseReportPath = "/ajax/parseReport";
  static private final String lookupXmiIdPath = "/ajax/lookupXmiId";
  static private final String adminMdxPath = "/admin/mdx";
  static private final String modelingPathPrefix = "/modeling";
  static private final String exportPath = "/export";

  static private final String logIdTag = "ANALYZER";
  static private final String htmlMimeType = "text/html";

  public static final String analyzerPluginId = "analyzer";

  private static final Log log = LogFactory.getLog( AnalyzerContentGenerator.class );

  @SuppressWarnings( "unchecked" )
  public void createContent() throws Exception {
    // get the message handling interface
    LocalizationService messages = AnalyzerLifecycleListener.getInstance().getLocalizationService();

    // set up request logging
    setLoggingLevel( 2 );
    // A fresh UUID for each request, so the log lines of one request share an id.
    setInstanceId( UUIDUtil.getUUIDAsString() );
    genLogIdFromInfo( instanceId, logIdTag, "" );

    IParameterProvider pathProvider = parameterProviders.get( pathProviderKey );
    IParameterProvider requestProvider = parameterProviders.get( "request" );

    // Without a path provider, the path stays at ajaxPathPrefix and the request takes whichever
    // branch that value matches.
    String path = ajaxPathPrefix;
    String mimeType = htmlMimeType;

    if ( pathProvider != null ) {
      // A missing "cmd" yields "", which the slash rule below turns into "/".
      path = pathProvider.getStringParameter( "cmd", "" );

      // it is not an error to miss the leading slash on the path
      if ( !path.startsWith( "/" ) ) {
        path = "/" + path;
      }
    }

    // The item is always opened as text/html, whatever the chosen controller writes.
    IContentItem outputContentItem = outputHandler.getOutputContentItem( "response", "content", instanceId, mimeType );
    OutputStream out = outputContentItem.getOutputStream( itemName );

    try {
      // Branches are tried in order, and prefix tests catch every longer path. A path matching an
      // earlier prefix never reaches a later exact test.
      if ( path.equals( selectSchemaCommand ) ) {
        SelectSchemaGenerator sscg =
            new SelectSchemaGenerator( requestProvider, outputContentItem, out );
        sscg.writeSelectSchema();

      } else if ( path.startsWith( "/mondrian/" ) || path.startsWith( "/date/" ) || path
          .startsWith( ajaxPathPrefix ) ) {
        dispatchAjax( path, pathProvider, requestProvider, outputContentItem, out );

      } else if ( path.startsWith( adminPathPrefix ) ) {
        MdxAdminContentGenerator mdxacg =
            new MdxAdminContentGenerator( requestProvider, outputContentItem, out );

        // An admin-prefixed path that matches none of these writes nothing and throws nothing.
        if ( path.equals( reportRequestStatusCommand ) ) {
          mdxacg.writeReportRequestStatus();

        } else if ( path.equals( threadPoolInfoCommand ) ) {
          mdxacg.writeThreadPoolInfo();

        } else if ( path.equals( adminMdxPath ) ) {
          mdxacg.writeMdxPage();
        }

      } else if ( path.equals( drillPath ) ) {
        DrillThroughContentGenerator dtcg =
            new DrillThroughContentGenerator( requestProvider, outputContentItem, out );
        dtcg.writeJsonPage();

      } else if ( path.equals( drillCsvPath ) ) {
        DrillThroughContentGenerator dtcg =
            new DrillThroughContentGenerator( requestProvider, outputContentItem, out );
        dtcg.writeCsv();

      } else if ( path.equals( exportPath ) ) {
        RepositoryFileReportGenerator rcg =
            new RepositoryFileReportGenerator( pathProvider, requestProvider, outputContentItem, out );
        rcg.generate();

      } else if ( path.startsWith( templatesPathPrefix ) ) {
        LocalizationService messageSvc = AnalyzerLifecycleListener.getInstance().getLocalizationService();
        String final_template = null;
        // Only this template gets the font list, and the placeholder is filled before
        // translateTemplate runs. All other templates take the other getTemplate flag and no
        // separate translation.
        if ( path.endsWith( "chartPropsDlg.html" ) ) {
          String template =
              messageSvc.getTemplate( path.substring( templatesPathPrefix.length() ), false );
          final_template = template.replace( "@{contentGenerator.fontOptions}",
                                             getFontOptions() );
          final_template = messageSvc.translateTemplate( final_template );
        } else {
          final_template =
              messageSvc.getTemplate( path.substring( templatesPathPrefix.length() ), true );
        }

        // Written in the system encoding, not a per-request charset.
        out.write( final_template.getBytes( LocaleHelper.getSystemEncoding() ) );
        out.flush();

      } else if ( path.startsWith( "/cggPrint" ) ) {
        ChartPrintGenerator cpg =
            new ChartPrintGenerator( pathProvider, requestProvider, outputContentItem, out,
                userSession );
        cpg.writeChartPrint();

      } else if ( path.equals( checkPrintAvailablePath ) ) {
        ChartPrintGenerator cpg =
            new ChartPrintGenerator( pathProvider, requestProvider, outputContentItem, out,
                userSession );
        cpg.writeHasGenerator();

      } else if ( path.startsWith( modelingPathPrefix ) ) {
        CubeModelContentGenerator cmcg =
            new CubeModelContentGenerator( pathProvider, requestProvider, outputContentItem, out,
                userSession );
        // Any other modeling path builds the controller but calls nothing on it.
        if ( path.equals( modelingPathPrefix + "/getFieldHelp" ) ) {
          cmcg.generateCubeHelp();
        } else if ( path.equals( modelingPathPrefix + "/save" ) ) {
          cmcg.saveModel();
        }
      } else {
        // Caught by the generic handler below, which logs it and writes an HTML stack trace (the
        // message alone to a user who is no administrator) unless the output is a file or the
        // export path.
        throw new RuntimeException( "No controller mapping for: " + path );
      }

    } catch ( ContentDeliveryException r ) {
      // A delivery failure becomes a formatted message in the response and is not rethrown.
      String st = messages.getString( new SeededStringCodec( new long[] { 7380786027606628577L,
          5331764033984589140L, -1291160233964216069L } ).toString() );
      out.write( ErrorMessageFormatter.formatError(
          messages.getString( new SeededStringCodec( new long[] { 8739891225008959410L, -5635886523144832097L,
              579375840118440119L, 4655904033433381658L } ).toString() ), st ).getBytes(
          LocaleHelper.getSystemEncoding() ) );
    } catch ( AbstractServiceException e ) {
      // Missing cube metadata on these two prefixes is shown as an alert. Any other
      // AbstractServiceException propagates out of this method without reaching the flush and close
      // below.
      if ( path.startsWith( cubeMetadataPrefix ) || path.startsWith( cubeMetadataPrefixAlt ) ) {
        AlertContentController acg =
            new AlertContentController( requestProvider, outputContentItem, out );
        String msg =
            messages.getString( "errorMissingCubeMetadata", e.getMessage() );
        acg.showError( "Error", msg, false );
      } else {
        throw e;
      }
    } catch ( Exception f ) {
      // Client disconnects are matched by class name only and are not logged as errors.
      if ( !f.getClass().getName().endsWith( "ClientAbortException" ) ) {
        error( messages.getString( "ErrorContentGenerator" ), f );
      }
      // For file output or export, the failure must reach the caller rather than leave an HTML
      // stack trace inside the produced file.
      if ( out instanceof FileOutputStream || path.equals( exportPath ) ) {
        throw f;
      } else if ( SecurityHelper.getInstance().isPentahoAdministrator( userSession ) ) {
        writeString( out, AjaxMessageWriter.toHtmlStackTrace( f ) );
      } else if ( f.getMessage() != null ) {
        writeString( out, Encode.forHtml( f.getMessage() ) );
      }
    }
    // A flush failure is only logged at debug. Close is still attempted in the finally block.
    try {
      // flush and close the output stream
      out.flush();
    } catch ( Exception ex ) {
      debug( "Error flushing Analyzer OutputStream", ex );
    } finally {
      // close the output stream
      try {
        out.close();
      } catch ( Exception exc ) {
        log.debug( exc.getMessage(), exc );
      }
    }
  }

  /**
   * Returns a logger for this class on every call, the same category as the static log.
   */
  public Log getLogger() {
    return LogFactory.getLog( AnalyzerContentGenerator.class );
  }

  private void writeString( final OutputStream out, final String text ) throws IOException {
    out.write( text.getBytes( LocaleHelper.getSystemEncoding() ) );
  }

  /**
   * Builds one option element per font family in the local graphics environment. For example,
   * "Serif" gives <option value='Serif'>Serif</option>.
   */
  private String getFontOptions() {
    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    String[] fonts = env.getAvailableFontFamilyNames();
    StringBuilder options = new StringBuilder();

    for ( String font : fonts ) {
      options.append( "<option value='" ).append( font ).append( "'>" )
          .append( font ).append( "</option>" );
    }
    return options.toString();
  }

  /**
   * Every Throwable is caught here, so AJAX failures never reach the handlers in createContent.
   * They are written to the response instead.
   */
  private void dispatchAjax( String path, IParameterProvider pathProvider,
                             IParameterProvider requestProvider, IContentItem outputContentItem,
                             OutputStream out ) {

    try {
      // "/mondrian/" paths are routed here but match neither branch, so they produce no output.
      if ( path.startsWith( "/date/" ) ) {
        DateLookupContentGenerator dlcg =
            new DateLookupContentGenerator( requestProvider, outputContentItem, out );
        if ( path.equals( "/date/lookupDate" ) ) {
          dlcg.writeDateLookup();
        } else if ( path.equals( "/date/getDateByMember" ) ) {
          dlcg.writeDateByMember();
        }
      } else if ( path.startsWith( ajaxPathPrefix ) ) {
        ReportContentHandler rch =
            new ReportContentHandler( requestProvider, outputContentItem, out );
        // Every path under the AJAX prefix is logged before dispatch, including ones that match no
        // command.
        rch.logRequest( requestProvider );

        // Both handleActionCommand and handleActionAltCommand end in handleAction.
        if ( path.equals( handleActionCommand ) ) {
          rch.handleAction();
        } else if ( path.equals( writeReportCommand ) ) {
          rch.writeReport();
        } else if ( path.equals( handleActionAltCommand ) ) {
          rch.handleAction();
        } else if ( path.equals( getMembersCommand ) ) {
          rch.getMembers();
        } else if ( path.equals( validateMeasureCommand ) ) {
          rch.validateMeasure();
        } else if ( path.equals( clearCacheCommand ) ) {
          rch.clearCache();
        } else if ( path.equals( hasReportCommand ) ) {
          rch.hasReport();
        } else if ( path.equals( downloadReportCommand ) ) {
          rch.downloadReport();
        } else if ( path.equals( saveReportCommand ) ) {
          rch.saveReport();
        } else if ( path.equals( parseReportPath ) ) {
          rch.parseReport();
        } else if ( path.equals( lookupXmiIdPath ) ) {
          rch.getCubeDomainId();
        } else if ( path.equals( unimplementedCommand ) ) {
          // Thrown inside the try, so it reaches the client as an AJAX error response, not as an
          // exception.
          throw new RuntimeException( "Not implemented" );
        }

      }
    } catch ( Throwable throwable ) {
      // Administrators get the error written with the third argument true and also recorded in
      // ReportQueryLog. Everyone else gets only the written error.
      boolean isAdmin =
          SecurityHelper.getInstance().isPentahoAdministrator( userSession );
      if ( isAdmin ) {

        AjaxMessageWriter.writeError( throwable, out, true );

        // also log the exception for administrators
        ReportQueryLog.logException( true, throwable );
      } else {

        AjaxMessageWriter.writeError( throwable, out, false );
      }
    }
  }
}
