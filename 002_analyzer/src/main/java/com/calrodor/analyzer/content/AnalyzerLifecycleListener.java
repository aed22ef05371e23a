/*
 * Loads the plugin's Spring context when the platform initializes the plugin, and hands out
 * analyzer services as named beans from it. Either init or setContext stores this listener in a
 * static field, so other code reaches the beans through getInstance. Each getter looks up its bean
 * by name on every call and casts it to the expected type. getInstance throws until one of those
 * two methods has run.
 */
package com.calrodor.analyzer.content;

import com.calrodor.analyzer.report.ReportRequestService;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.MondrianConnectionService;
import com.calrodor.analyzer.service.ReportService;
import com.calrodor.analyzer.service.UsageTrackingService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.service.impl.OlapMetaDataManager;

import org.pentaho.platform.api.engine.IPluginLifecycleListener;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.springframework.context.ApplicationContext;

/**
 * Plugin lifecycle listener that loads the analyzer plugin's Spring context.
 */
public class AnalyzerLifecycleListener implements IPluginLifecycleListener {

  /**
   * Set by init and by setContext; each call overwrites it with the listener it was called on.
   */
  private static AnalyzerLifecycleListener instance;
  private ApplicationContext context;

  public void loaded() {
  }

  public void unLoaded() {
  }

  /**
   * Throws IllegalStateException instead of returning null when no listener has been initialized
   * yet.
   */
  public static AnalyzerLifecycleListener getInstance() {
    if (instance != null)
      return instance;
    throw new IllegalStateException();
  }

  /**
   * The cast is unchecked at compile time, so a bean of another type under this name fails with
   * ClassCastException.
   */
  public AppContext getCVAppContext() {
    return (AppContext) context.getBean("CVAppContext");
  }

  public MondrianConnectionService getOlapConnectionManager() {
    return (MondrianConnectionService) context.getBean("olapConnectionManager");
  }

  public AnalysisAreaManager getAnalysisAreaManager() {
    return (AnalysisAreaManager) context.getBean("analysisAreaManager");
  }

  public ReportRequestService getReportRequestService() {
    return (ReportRequestService) context.getBean("reportRequestService");
  }

  public ReportService getReportManager() {
    return (ReportService) context.getBean("reportManager");
  }

  public UsageTrackingService getUsageTrackingService() {
    return (UsageTrackingService) context.getBean("usageTracker");
  }

  public OlapMetaDataManager getOlapMetaDataManager() {
    return (OlapMetaDataManager) context.getBean("olapMetaDataManager");
  }

  public LocalizationService getLocalizationService() {
    return (LocalizationService) context.getBean("localizationService");
  }

  public void init() {

    // The context is rooted at the analyzer folder under system in the solution path, and
    // "plugin:" resources resolve against it.
    String panelPath = PentahoSystem.getApplicationContext().getSolutionPath("system/analyzer/");
    instance = this;
    context = new PluginSpringContext(panelPath, new String[]{"/beans.xml"});

  }

  /**
   * Lets a ready-made context be injected without a solution path; it also registers this listener
   * as the instance.
   */
  public void setContext(PluginSpringContext context) {
    instance = this;
    this.context = context;
  }

}
