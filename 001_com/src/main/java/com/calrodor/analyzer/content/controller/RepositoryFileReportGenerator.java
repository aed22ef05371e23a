/*
 * Runs a saved report file through an AnalyzerAction and streams the result in the requested
 * format. The constructor fixes the file path, taking it from a RepositoryFile object parameter
 * when present and otherwise from the unescaped path parameter. generate then resolves the file
 * from the unified repository if needed and names and types the content item. Finally it passes
 * every request parameter to the action before executing it.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.schema.report.ReportFormatType;
import com.calrodor.analyzer.util.TextUtil;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.repository.RepositoryFilenameUtils;

public class RepositoryFileReportGenerator extends AnalyzerContentController {

  final String filePath;
  static final String FORMAT_PARAMETER = "format";
  static final String PATH_PARAMETER2 = "path";
  static final String FILE_PARAMETER = "file";
  private RepositoryFile file = null;

  public RepositoryFileReportGenerator(IParameterProvider parameterProvider,IParameterProvider repositoryParams, IContentItem contentItem, OutputStream outputStream) {
    super(null, repositoryParams, contentItem, outputStream);

    // A file object parameter takes priority over the path parameter and also spares generate the
    // repository lookup.
    Object o = parameterProvider.getParameter(FILE_PARAMETER);
    if ( o != null ) {
      file = (RepositoryFile)parameterProvider.getParameter(FILE_PARAMETER);
      filePath = file.getPath();
    } else {
      filePath = RepositoryFilenameUtils.unescape(parameterProvider.getStringParameter(PATH_PARAMETER2, null));
    }
  }
  /**
   * Single-valued parameters map to a String and multi-valued ones to a String[], while names
   * without a string array value are skipped. For example, a=1, b=2, b=3 becomes a mapped to "1"
   * and b mapped to the array "2", "3".
   */
  private Map<String, Object> toParameterMap(IParameterProvider parameterProvider) {
    Map<String, Object> ps = new HashMap<String, Object>();

    Iterator iter = parameterProvider.getParameterNames();
    while(iter.hasNext()) {
      String key = (String)iter.next();
      String[] values = parameterProvider.getStringArrayParameter(key, null);
      if(values == null) {
        continue;
      }

      if( values.length == 1) {
        ps.put(key, values[0]);
      } else {
        ps.put(key, values);
      }
    }
    return ps;
  }
  public void generate() throws Exception {

    AnalyzerAction action = new AnalyzerAction();
    final OutputStream ous = outputStream;
    action.setOutputStream(ous);
    action.setFilePath(filePath);

    if ( file == null) {
      IUnifiedRepository repository = (IUnifiedRepository) PentahoSystem.get(IUnifiedRepository.class, PentahoSessionHolder.getSession());
      file = repository.getFile(filePath);
      // A path that does not resolve fails here, before anything is written to the output stream.
      if ( file == null ) throw new Exception("Unknown repository path '" + filePath + "'.");
    }
    action.setFile(file);
    String fileTitle = TextUtil.toFileName(file.getTitle());

    contentItem.setName(fileTitle);

    // Optional report format type (PDF, Excel, etc)
    String reportFormatType = parameterProvider.getStringParameter(FORMAT_PARAMETER, ReportFormatType.PDF.toString());
    // The format defaults to PDF, and the action maps it to the content item's MIME type.
    action.setReportFormatType(reportFormatType);
    contentItem.setMimeType(action.getMimeType(reportFormatType));

    // Every parameter the inherited provider holds goes to the action as variable arguments,
    // including format when it was given.
    action.setVarArgs(toParameterMap(parameterProvider));
    action.execute();
  }

}
