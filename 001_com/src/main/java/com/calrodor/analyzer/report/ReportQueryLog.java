/*
 * Captures Mondrian connection and utility log output into an in-memory HTML log that can be read
 * back as a string. setLogging either attaches a fresh WriterAppender to both Mondrian loggers and
 * lowers their levels, or restores the levels they had at class load. getLog returns the buffered
 * text with MDX separators turned into line breaks. Every change to the shared static writer and
 * appender synchronizes on the localized empty-log string.
 */
package com.calrodor.analyzer.report;

import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.report.mdx.MDXGenerator;
import com.calrodor.analyzer.service.CVBaseAppContext;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.util.CommonUtil;

import java.io.Serializable;
import java.io.StringWriter;

import mondrian.rolap.RolapConnection;
import mondrian.rolap.RolapUtil;

import org.apache.log4j.HTMLLayout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;

/**
 * Log binding for report.
 *
 */
public class ReportQueryLog implements Serializable {     
  private static final long serialVersionUID = -1497505625825550991L;

  public static final String LOGGING_PROPERTY = "report.mdx.ui.logging";
  
  /**
   * These are static, so all callers share one log. logBuffer is the live buffer behind logWriter
   * and grows as the appender writes.
   */
  static StringBuffer logBuffer;
  static StringWriter logWriter; 
  static volatile WriterAppender appender;
  
  // Mondrian loggers
  private static Logger connectionLogger = Logger.getLogger(RolapConnection.class);
  private static Logger utilLogger = Logger.getLogger(RolapUtil.class);
  
  // Mondrian loggers default levels
  private static final Level connectionLevel = connectionLogger.getLevel();
  private static final Level utilLevel = utilLogger.getLevel();
  
  private static LocalizationService localizationService = AnalyzerLifecycleListener.getInstance().
    getAnalysisAreaManager().getLocalizationService();
  
  /**
   * Besides being the empty-log text, this string is the lock object for every synchronized block
   * below.
   */
  static final String emptyLogMessage = localizationService.getString("reportAdminEmptyLog");
  
  public static String getLog(){
    // Before logging has ever been enabled the buffer is null, so the localized empty message is
    // returned.
    if (logBuffer == null) return emptyLogMessage;
    // Separators between MDX statements become HTML line breaks to match the HTML layout.
    return logBuffer.toString().replace(MDXGenerator.separator, "<br/>");
  }
  
  /**
   * Sets connection debug logging level.
   * 
   * @param logging
   *          - set to true to get information in log
   */
  public static void setLogging(boolean logging){
    // When the property is false, nothing changes, including any appender already attached. The
    // property defaults to true.
    if (!CVBaseAppContext.getInstance().getBooleanProperty(LOGGING_PROPERTY, true)) return;
    
    // The existing appender is removed first, so disabling stops capture and enabling never stacks
    // two appenders.
    detachAppender();
    
    if (!logging) {
      // default Mondrian debug level
      utilLogger.setLevel(utilLevel);
      connectionLogger.setLevel(connectionLevel); 
    }
    else {      
      // The detach is repeated under the lock so that two concurrent enable calls cannot leave an
      // older appender attached.
      synchronized (emptyLogMessage) {
        // detach old one if exists
        detachAppender();
        
        // create new one
        logWriter = new StringWriter();
        appender = new WriterAppender();
        HTMLLayout layout = new HTMLLayout();
        layout.setTitle("Last Analyzer Query Log");
        appender.setLayout(layout);
        appender.setWriter(logWriter);
        appender.activateOptions(); 
        
        // add new appender
        utilLogger.addAppender(appender);
        connectionLogger.addAppender(appender);
        
        // set minimal logging levels
        utilLogger.setLevel(Level.DEBUG);
        connectionLogger.setLevel(Level.INFO);
        
        // Points at the new writer's buffer, so getLog shows only output written since this
        // enable.
        logBuffer = logWriter.getBuffer();
      }
    }
  }
  
  /** Thread safe method to pull appender. */
  private static void detachAppender() {
    // Double-checked: the volatile read skips locking when nothing is attached, and the second
    // check under the lock handles a concurrent detach.
    if (appender != null) {
      synchronized (emptyLogMessage) {
        // detach old one if exists
        if (appender != null) {
          utilLogger.removeAppender(appender);
          connectionLogger.removeAppender(appender);
          appender = null;
        }
      }
    }
  }
  
  /**
   * Writes the error as HTML into the current writer. It does nothing when the flag is false, when
   * no writer exists yet or when e is null. After a disable the previous writer stays in place, so
   * errors still reach the last buffer.
   */
  public static void logException(boolean logging, Throwable e) {
    if (!logging) return;
    
    synchronized (emptyLogMessage) {
      if (logWriter != null && e != null) {
        CommonUtil.printErrorHtml(logWriter, e);
        logWriter.flush();
      }
    }
  }
}
