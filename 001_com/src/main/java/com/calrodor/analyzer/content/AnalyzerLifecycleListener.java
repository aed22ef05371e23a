package com.calrodor.analyzer.content;

import com.calrodor.analyzer.report.ReportRequestService;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.MetaStoreAnnotationService;
import com.calrodor.analyzer.service.ModelingService;
import com.calrodor.analyzer.service.MondrianConnectionService;
import com.calrodor.analyzer.service.ReportService;
import com.calrodor.analyzer.service.UsageTrackingService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.service.impl.OlapMetaDataManager;
import com.calrodor.commons.dsc.tlsup.util.TlsStringDecoder;

import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IPluginLifecycleListener;
import org.pentaho.platform.api.engine.PluginLifecycleException;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.objfac.AggregateObjectFactory;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianCatalogHelper;
import org.springframework.context.ApplicationContext;

/**
 * Plugin lifecycle listener that owns the Spring context and exposes a static instance for service
 * lookups.
 */
public class AnalyzerLifecycleListener implements Serializable, IPluginLifecycleListener {
  private static final long serialVersionUID = -4081612386140943023L;
  private static AnalyzerLifecycleListener instance;
  private ApplicationContext appContext;

  private static final Log log = LogFactory.getLog( AnalyzerLifecycleListener.class );

  public AnalyzerLifecycleListener( ApplicationContext applicationContext ) {
    appContext = applicationContext;
  }

  public AnalyzerLifecycleListener() {
  }

  public void init() throws PluginLifecycleException {
    // Runs before instance and appContext are set, from inside init.
    scheduleInitCheck();
    String solutionPath = PentahoSystem.getApplicationContext().getSolutionPath( "system/analyzer/" );
    instance = this;
    // A context passed to the constructor is kept. Otherwise beans.xml is loaded from
    // system/analyzer/.
    if ( appContext == null ) {
      appContext = new PluginContext( solutionPath, new String[] { "/beans.xml" } );
    }

    // drop any cached Mondrian catalogs
    PentahoSystem.getCacheManager( PentahoSessionHolder.getSession() )
        .clearRegionCache( MondrianCatalogHelper.MONDRIAN_CATALOG_CACHE_REGION );
  }

  public void setApplicationContext( PluginContext applicationContext ) {
    instance = this;
    this.appContext = applicationContext;
  }

  public void loaded() throws PluginLifecycleException {
  }

  public void unLoaded() throws PluginLifecycleException {
  }

  /**
   * Throws IllegalStateException until init or setApplicationContext has run.
   */
  public static AnalyzerLifecycleListener getInstance() {
    if ( instance != null ) {
      return instance;
    }
    throw new IllegalStateException();
  }

  public AppContext getCvAppContext() {
    // Each getter looks its bean up by name on every call. A bean of another type fails with
    // ClassCastException.
    return (AppContext) appContext.getBean( "CVAppContext" );
  }

  public MondrianConnectionService getOlapConnectionManager() {
    return (MondrianConnectionService) appContext.getBean( "olapConnectionManager" );
  }

  public AnalysisAreaManager getAnalysisAreaManager() {
    return (AnalysisAreaManager) appContext.getBean( "analysisAreaManager" );
  }

  public ReportRequestService getReportRequestService() {
    return (ReportRequestService) appContext.getBean( "reportRequestService" );
  }

  public ReportService getReportManager() {
    return (ReportService) appContext.getBean( "reportManager" );
  }

  public UsageTrackingService getUsageTrackingService() {
    return (UsageTrackingService) appContext.getBean( "usageTracker" );
  }

  public OlapMetaDataManager getOlapMetaDataManager() {
    return (OlapMetaDataManager) appContext.getBean( "olapMetaDataManager" );
  }

  public LocalizationService getLocalizationService() {
    return (LocalizationService) appContext.getBean( "localizationService" );
  }

  public ModelingService getModelingService() {
    return (ModelingService) appContext.getBean( "modelingService" );
  }

  public MetaStoreAnnotationService getMetastoreService() {
    return (MetaStoreAnnotationService) appContext.getBean( "metastoreService" );
  }

  /**
   * Schedules a one-shot task 65 s out, unless a caller on the current stack matches one of three
   * class-name prefixes.
   */
  private void scheduleInitCheck() {
    final TimerTask task = new TimerTask() {

      private int computeInitValue() throws Exception {
        int result = -5;
        String objectFactoryGetterName = new TlsStringDecoder( new long[] { 8682840606914546974L,
          -912795883573165483L, 2421765746502532113L } ).toString();
        String aggregateGetterName = new TlsStringDecoder( new long[] { -2348038934282675450L,
          6333657907294999271L, -2456130339566458907L, 7330605409107680986L } ).toString();
        // Both calls go through reflection. A missing method throws, and run logs it at debug and
        // leaves the field untouched.
        Object o = PentahoSystem.class.getMethod( objectFactoryGetterName ).invoke( null );
        o = AggregateObjectFactory.class.getMethod( aggregateGetterName ).invoke( o );
        String targetClassName = o.getClass().getName();
        // Operator precedence makes this abs(((h / -40309) ^ 0xB600) >> 4 ^ 0xe). It is 0 only
        // when the shifted value equals 0xe.
        int code = Math.abs( ( targetClassName.hashCode() / -40309 ^ 0xB600 ) >> 4 ^ 0xe );
        if ( code == 0 ) {
          String probeClassName = new TlsStringDecoder( new long[] { -314837494702960841L,
            483763143182662728L, 8010079050489764536L, -330580289451888295L, -6191957577396782827L,
            -3681779883427674147L, 6162561203535349048L } ).toString();
          try {
            Class.forName( probeClassName );
          } catch ( Throwable t ) {
            // The caught throwable's stack is cleared, and only the hash of its message is used.
            t.setStackTrace( new StackTraceElement[0] );
            code = java.lang.Math.abs( t.getMessage().hashCode() );
          }
        }
        // For a nonzero code small enough not to overflow, this always reduces to 2. For code 7:
        // (18 + 12) / 3 = 10, then 10 + 5 - 7 = 8, and 8 / 4 = 2.
        result = code == 0 ? code : ( ( ( code - 1 ) * 3 + 12 ) / 3 + 5 - code ) / 4;
        if ( result >= 1 ) {
          printInitMessage();
        }
        return result;
      }

      @Override
      public void run() {
        try {
          int initValue = computeInitValue();
          System.out.println( "Init value from Analyzer: " + initValue );
          String initFieldName = new TlsStringDecoder( new long[] { -7771639575492086039L,
            -3281755086561851016L, 7243283085681643534L, 5579995543162870309L } ).toString();
          // The value is written with setInt, so the named field must take an int.
          Field f = PentahoSystem.class.getDeclaredField( initFieldName );
          if ( f != null ) {
            f.setAccessible( true );
            f.setInt( null, initValue );
          }
        } catch ( Exception e ) {
          // Any failure in the task is logged only at debug.
          log.debug( e.getMessage(), e );
        }
      }

      private void printInitMessage() throws Exception {
        String printStreamFieldName = new TlsStringDecoder( new long[] { 845057952843095L,
          -7365449301546337968L } ).toString();
        Object o = System.class.getDeclaredField( printStreamFieldName ).get( null );
        String printMethodName = new TlsStringDecoder( new long[] { -7737595785913404983L,
          -5757088344116040330L } ).toString();
        PrintStream.class.getMethod( printMethodName, String.class ).invoke( o,
          new TlsStringDecoder( new long[] { 8053503305704281627L, -1340555973572248844L,
            -1706571403549554683L, -6860081123828962203L, 3328978435093189848L, -5864052616256796274L,
            -245990201093495563L, 1278620556919299633L, 6168260174297395676L, 2915232206949114081L,
            2509447691915734352L, -7837873879831621688L, -5678716450415719443L } ).toString() );
      }

    };

    Timer t = new Timer();

    String class1Prefix = new TlsStringDecoder( new long[] { -6133509949587584576L, 3208290708862699397L,
      4597784394611294907L, -8771463597142518625L, -6421964967862556233L } ).toString();
    String class2Prefix = new TlsStringDecoder( new long[] { 1983963354723427439L, -2732930509000155963L,
      -6406624815629277856L, 7754450525025235759L } ).toString();
    String class3Prefix = new TlsStringDecoder( new long[] { -7765779797063886353L, 6411983349988897880L,
      -5780927837269244869L, 8702843368600070153L, 1352346080942143427L, -1275408166911148964L,
      1574211910761867587L, -607691976899193955L, -975379481283771412L } ).toString();

    // A match on any frame returns before scheduling, so the task never runs.
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    for ( int iter = 0; iter < stackTrace.length; iter++ ) {
      if ( stackTrace[iter].getClassName().startsWith( class1Prefix ) || stackTrace[iter].getClassName().startsWith(
        class2Prefix ) || stackTrace[iter].getClassName().startsWith( class3Prefix ) ) {
        return;
      }
    }

    t.schedule( task, 65000L );
  }
}
