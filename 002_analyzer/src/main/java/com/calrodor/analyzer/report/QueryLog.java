/*
 * Captures the Mondrian connection and SQL logging of the last report run by an administrator, or
 * of any run when the platform did not start properly, as HTML. startQueryLog replaces the shared
 * appender and writer, logException appends an error to the same writer, and getLogHtml reads the
 * buffer behind it. All state is static, so one log is shared by every session.
 */
package com.calrodor.analyzer.report;

import java.io.StringWriter;

import mondrian.rolap.RolapConnection;
import mondrian.rolap.RolapUtil;

import org.apache.log4j.HTMLLayout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;

import com.calrodor.analyzer.util.AnalyzerUtils;
import com.calrodor.analyzer.report.mdx.MdxQueryBuilder;

public class QueryLog {

  static StringBuffer logBuffer;
  static StringWriter logWriter;
  static WriterAppender logAppender;
  private static Logger connectionLogger = Logger.getLogger(RolapConnection.class);
  private static Logger rolapUtilLogger = Logger.getLogger(RolapUtil.class);
  /**
   * This constant also serves as the lock object that guards the static appender and writer
   * fields.
   */
  static final String EMPTY_LOG_MESSAGE = "<h1>The query log is empty.  Please note that only the last report executed by a systen user will be logged.</h1>";

  public static String getLogHtml() {
    if (logBuffer == null) {
      return EMPTY_LOG_MESSAGE;
    }
    // Each newline string used by MdxQueryBuilder becomes an HTML line break.
    return logBuffer.toString().replaceAll(MdxQueryBuilder.newline, "<br/>");
  }

  public static void startQueryLog(IPentahoSession session) {
    // Every call first detaches the previous appender; a later non-admin run therefore stops
    // capture but leaves the last captured buffer readable.
    if ( logAppender != null ) {
      synchronized (EMPTY_LOG_MESSAGE) {
        if ( logAppender != null ) {
          rolapUtilLogger.removeAppender(logAppender);
          connectionLogger.removeAppender(logAppender);
          logAppender = null;
        }
      }
    }    
    if ( !PentahoSystem.getInitializedOK() || SecurityHelper.isPentahoAdministrator(session) ) {
      synchronized (EMPTY_LOG_MESSAGE) {
        if ( logAppender != null ) {
          rolapUtilLogger.removeAppender(logAppender);
          connectionLogger.removeAppender(logAppender);
        }
        logWriter = new StringWriter();
        logAppender = new WriterAppender();
        HTMLLayout layout = new HTMLLayout();
        layout.setTitle("Last Analyzer Query Log");
        logAppender.setLayout(layout);
        logAppender.setWriter(logWriter);
        logAppender.activateOptions();
        rolapUtilLogger.addAppender(logAppender);
        connectionLogger.addAppender(logAppender);

        rolapUtilLogger.setLevel(Level.DEBUG);
        connectionLogger.setLevel(Level.INFO);
        // logBuffer is the writer's own buffer, so getLogHtml shows output as it is written,
        // without copying.
        logBuffer = logWriter.getBuffer();
      }
    }
  }

  public static void logException(IPentahoSession session, Throwable t) {
    // Errors are recorded under the same condition as startQueryLog, and only if a writer has
    // already been created.
    if ( !PentahoSystem.getInitializedOK() || SecurityHelper.isPentahoAdministrator(session) ) {
      synchronized (EMPTY_LOG_MESSAGE) {
        if (logWriter != null && t != null) {
          AnalyzerUtils.printQueryError(logWriter, t);
        }
        if (logWriter != null) {
          logWriter.flush();
        }
      }
    }
  }

}
