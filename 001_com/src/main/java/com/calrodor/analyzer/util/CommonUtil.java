package com.calrodor.analyzer.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

import org.pentaho.platform.util.UUIDUtil;

public class CommonUtil implements Serializable {

  private static final long serialVersionUID = -8988563819083331948L;

  /**
   * The stack trace is written between the HTML markers as plain text. Flushing makes the output
   * visible in the underlying writer.
   */
  public static void printErrorHtml(final PrintWriter printWriter, final Throwable error) {
    printWriter.append("<b>Query Failed!</b>").append("<pre class='errorBox'><blockquote>");
    error.printStackTrace(printWriter);
    printWriter.append("</blockquote></pre>");

    printWriter.flush();
  }

  /**
   * Relies on the flush in the PrintWriter overload. Without it, the StringWriter could stay
   * empty.
   */
  public static void printErrorHtml(final StringWriter writer, final Throwable error) {
    final PrintWriter pw = new PrintWriter(writer);
    printErrorHtml(pw, error);
  }

  public static void appendErrorHtml(final StringBuilder builder, final Throwable error) {
    final StringWriter sw = new StringWriter();
    printErrorHtml(sw, error);
    builder.append(sw.toString());
  }

  /**
   * Uses toString(), so an object whose text is only whitespace counts as blank.
   */
  public static boolean isBlank(final Object object) {
    return object == null || "".equals(object.toString().trim());
  }

  public static String getTempDir() {
    String tempDir = null;

    if (tempDir == null) {
      tempDir = System.getProperty("java.io.tmpdir");
    }

    return tempDir;
  }

  /**
   * Returns a uniquely named file in the default temporary-file directory. To specify an alternate
   * directory pass it as the first path. The file itself is not created.
   * The file will have the given extension.
   *
   * @param extension File extension.
   * @param paths     Optional directory to use instead of the temporary-file directory.
   * @return Temporary File.
   */
  public static File createTempFile(final String extension, final String... paths) {
    File tempDir = null;

    String tempPath = tempDir == null ? null : ((File) tempDir).getAbsolutePath();

    // Only the first path is used. Further paths are ignored.
    if (paths != null && paths.length > 0) {
      tempPath = paths[0];
    } else {
      tempPath = getTempDir();
    }

    StringBuilder fileName = new StringBuilder();
    // The name is a UUID plus extension, e.g. "<uuid>.csv". An extension that already has a dot
    // gives a double dot.
    fileName.append(UUIDUtil.getUUIDAsString())
        .append(".")
        .append(extension);

    return new File(tempPath, fileName.toString());
  }

  /**
   * Counts the frames of the current thread's stack whose class name contains the given name.
   *
   * @param className Name of the class to search for
   * @return a count of the frames that match the class name
   */
  public static int countStackFrames(final String className) {
    int count = 0;
    for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
      // Substring match, so "Report" also counts frames of "ReportUtil".
      if (ste.getClassName().indexOf(className) >= 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns true if the given argument is one of the listed visual models,
   * false otherwise.
   *
   * @param name The name of the model to check
   * @return Boolean, true if it's one of the listed models, else false.
   */
  public static Boolean isVisualModel(final String name) {

    // Exact, case-sensitive match. A null name throws NullPointerException.
    switch (name) {
      case "pentaho/visual/models/AreaStacked":
      case "pentaho/visual/models/Bar":
      case "pentaho/visual/models/BarHorizontal":
      case "pentaho/visual/models/BarLine":
      case "pentaho/visual/models/BarNormalized":
      case "pentaho/visual/models/BarNormalizedHorizontal":
      case "pentaho/visual/models/BarStacked":
      case "pentaho/visual/models/BarStackedHorizontal":
      case "pentaho/visual/models/Bubble":
      case "pentaho/visual/models/Scatter":
      case "pentaho/visual/models/HeatGrid":
      case "pentaho/visual/models/Line":
      case "pentaho/visual/models/Pie":
      case "pentaho/visual/models/Donut":
      case "pentaho/visual/models/Sunburst":
        return true;
      default:
        return false;
    }
  }
}
