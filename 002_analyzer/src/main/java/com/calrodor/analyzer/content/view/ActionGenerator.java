/*
 * Sends an image file from the analyzer's temporary directory to the response. serveImage reads
 * the filename parameter, sanitizes it and resolves it under the temp directory. streamImage then
 * picks a MIME type from the extension, and writeFile copies the bytes out. Any failure reaches
 * the caller as the original exception, unwrapped, through sneakyThrow.
 */
package com.calrodor.analyzer.content.view;

import com.calrodor.analyzer.util.AnalyzerUtils;
import com.calrodor.analyzer.util.CubeUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository.IContentItem;

public class ActionGenerator extends BaseContentGenerator2 {

  /**
   * Request parameter names; of these, this class reads only filename.
   */
  static final String FILENAME_PARAM = "filename";
  static final String REQUEST_ID_PARAM = "requestId";
  static final String PARAM_ACTION = "action";
  static final String PREV_ID_PARAM = "prevId";
  static final String REPORT_XML_PARAM = "reportXML";
  static final String COMMAND_PARAM = "command";
  static final String PATH_PARAM = "path";
  static final String DIRTY_FLAG_PARAM = "dirtyFlag";
  static final String NEW_FIELDS_PARAM = "newFields";
  static final String FORMAT_PARAM = "format";
  static final String ATTRIBUTE_PARAM = "attribute";
  static final String SEARCH_PARAM = "search";
  static final String TIMEOUT_PARAM = "timeout";
  static final String REPORT_VIEW_WIDTH_PARAM = "reportViewWidth";
  static final String REPORT_VIEW_HEIGHT_PARAM = "reportViewHeight";

  ReportRenderer renderer;

  public ActionGenerator(IParameterProvider requestParams, IContentItem outputHandler, OutputStream outputStream) {
    super(requestParams, outputHandler, outputStream);
  }

  public void serveImage() {
    String filename = params.getStringParameter(FILENAME_PARAM, null);
    log.debug("GetChart called: filename=" + filename);

    // A missing filename is an error, not an empty response.
    if (filename == null) {
      throw new IllegalArgumentException("Parameter 'filename' must be supplied");
    }

    // The name goes through CubeUtil's sanitizer, then every match of the pattern is removed
    // before the name is joined to the temp directory.
    String safeFileName = CubeUtil.sanitizeFileName(appContext, filename);
    safeFileName = safeFileName.replaceAll("\\x2E{2}", "");

    final File file = new File(AnalyzerUtils.getTempDir(), safeFileName);
    if (!file.exists()) {
      throw new IllegalStateException("File '" + file.getAbsolutePath() + "/" + safeFileName + "' does not exist");
    }

    streamImage(file);

    // Schedule the file for deletion when the JVM exits.
    file.deleteOnExit();
  }

  private void streamImage(File file) {
    String mimeType = null;

    // Determine the MIME type based on the extension.
    String fileName = file.getName();
    // Names of four characters or fewer get no MIME type, so they are sent with the content
    // item's type left unchanged.
    if (fileName.length() > 4) {
      // The ".jpeg" test reads the last five characters, which the length check guarantees exist.
      // For example, "a.jpeg" gets image/jpeg, while "chart.bmp" matches no branch and leaves
      // mimeType null.
      if (fileName.substring(fileName.length() - 5, fileName.length()).equals(".jpeg") || fileName.substring(fileName.length() - 4, fileName.length()).equals(".jpg")) {
        mimeType = "image/jpeg";
      } else if (fileName.substring(fileName.length() - 4, fileName.length()).equals(".png")) {
        mimeType = "image/png";
      } else if (fileName.substring(fileName.length() - 4, fileName.length()).equals(".gif")) {
        mimeType = "image/gif";
      }
    }

    // Stream the file out to the client.
    writeFile(file, mimeType);
  }

  /**
   * Existence is checked again because the file may have gone since serveImage looked; a missing
   * file raises FileNotFoundException, which the catch rethrows as itself.
   */
  private void writeFile(File file, String mimeType) {
    try {

      // make sure the file exists
      if (file.exists()) {

        // write the contents
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        // A null type leaves the content item's existing MIME type in place.
        if (null != mimeType) {
          contentItem.setMimeType(mimeType);
        }

        // Closing outstr below also closes the response stream out that it wraps.
        BufferedOutputStream outstr = new BufferedOutputStream(out);

        // Both streams are closed whether or not the copy succeeds.
        try {
          IOUtils.copy(in, outstr);
        } finally {
          IOUtils.closeQuietly(in);
          IOUtils.closeQuietly(outstr);
        }

      } else {
        throw new FileNotFoundException(file.getAbsolutePath());
      }
    } catch (Throwable t) {
      // Every failure, including the checked FileNotFoundException, reaches the caller unwrapped.
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    // The cast to T is erased, so the original throwable is thrown as is; the return type only
    // lets callers write "throw sneakyThrow(t)".
    throw (T) t;
  }

}
