/*
 * Runs a stored Analyzer report as a platform action and streams it as PDF, CSV or Excel. The
 * caller sets the report source (an input stream, a repository file or a path), optional
 * parameters through setVarArgs, and the output stream, then calls execute. execute reads and
 * parses the definition, opens an OLAP connection for its catalog and binds parameters to the
 * report's filters. It then runs the query through ReportRunService and writes the resulting grid
 * in the chosen format. getMimeType answers from the same formatType that execute uses.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.FilterDefinition;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportGrid;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;
import com.calrodor.analyzer.schema.report.ReportFormatType;
import com.calrodor.analyzer.schema.report.ReportRecord;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.ReportService;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;
import com.calrodor.analyzer.xml.util.XMLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.pentaho.platform.api.action.IStreamProcessingAction;
import org.pentaho.platform.api.action.IStreamingAction;
import org.pentaho.platform.api.action.IVarArgsAction;
import org.pentaho.platform.api.engine.IActionSequenceResource;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.data.simple.SimpleRepositoryFileData;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;

public class AnalyzerAction implements IStreamProcessingAction, IStreamingAction, IVarArgsAction {
    public static final String PDF_MIME_TYPE   = "application/pdf";
    public static final String EXCEL_MIME_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String CSV_MIME_TYPE   = "text/csv";

    InputStream inputStream;

    OutputStream outputStream;
    ReportRunService                reportExporter;
    
    /**
     * Both services are taken from the AnalyzerLifecycleListener singleton when the instance is
     * created, so that listener must already be set up before any AnalyzerAction is constructed.
     */
    AppContext analyzerConfig = AnalyzerLifecycleListener.getInstance().getCvAppContext();

    ReportService reportParameterBinder = AnalyzerLifecycleListener.getInstance().getReportManager();

    // Report parameters by name
    Map<String, Object> parameters               = new HashMap<String, Object>();
    /**
     * PDF is used unless setVarArgs or setReportFormatType changes it.
     */
    ReportFormatType    formatType               = ReportFormatType.PDF;
    String              filePath;
    RepositoryFile      file                     = null;

    public AnalyzerAction() {
      
        // Create some state needed to run report
        reportExporter =    new ReportRunService( AnalyzerLifecycleListener.getInstance().getReportRequestService(), 
                                                     AnalyzerLifecycleListener.getInstance().getAnalysisAreaManager(), 
                                                     AnalyzerLifecycleListener.getInstance().getUsageTrackingService() );
    }

    @Override
    public void execute() throws Exception {
        // These two values are passed unchanged to getReportRequest to fetch the grid of the
        // request that was just run.
        int pageNumber = -1;
        boolean repaginate = true;

        AnalysisAreaManager reportCache = AnalyzerLifecycleListener.getInstance().getAnalysisAreaManager();
        ReportDefinition reportDef = readReportDefFromInputStream();

        // The connection opened here is closed in the finally block, whatever happens while the
        // report runs or is written.
        AnalysisContext reportContent = reportCache.createOlapConnection(reportDef.getCatalog());

        try {
            setReportParameters(reportContent, reportDef);

            reportDef.setFormatType(formatType);

            // run report query
            String requestKey = reportExporter.runReport(reportContent,reportDef,null).getRequestId();

            // log that the report was loaded in response to a user request.
            reportExporter.logReportStart(PentahoSessionHolder.getSession(), reportDef);

            // get the grid for this query
            ReportGrid grid = reportExporter.getReportRequest(requestKey, pageNumber, repaginate);
            if (grid == null) {
                throw new IllegalStateException();
            }

            // A format other than CSV, PDF or EXCEL writes nothing to the output stream.
            if (formatType.equals(ReportFormatType.CSV)) {
                String encoding = analyzerConfig.getProperty("default.csv.encoding", "UTF-8");
                // CSV text is written in the encoding named by the default.csv.encoding property,
                // or UTF-8 when it is unset; the writer is flushed but not closed, so the caller's
                // output stream stays open.
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(outputStream, encoding));
                reportExporter.printReportAsText(pw, grid);
                pw.flush();
            } else if (formatType.equals(ReportFormatType.PDF)) {
                reportExporter.streamReport(outputStream, grid);
            } else if (formatType.equals(ReportFormatType.EXCEL)) {
                reportExporter.streamReportData(outputStream, grid);
            }
        } finally {
            reportContent.close();
        }
    }

    protected ReportDefinition readReportDefFromInputStream() {
        String reportJSON = null;
        try {
            // A supplied stream takes precedence over the repository; in the repository branch an
            // already set file takes precedence over filePath, which is looked up only when file
            // is null.
            if (inputStream != null) { // report definition supplied as a stream
                reportJSON = convertStreamToString(inputStream);
            } else { // read from the repository

                IUnifiedRepository repo = (IUnifiedRepository) PentahoSystem.get(IUnifiedRepository.class, PentahoSessionHolder.getSession());
                if (file == null && filePath != null) {
                    file = repo.getFile(filePath);
                }

                if (file != null) {
                    SimpleRepositoryFileData data = repo.getDataForRead(file.getId(), SimpleRepositoryFileData.class);
                    InputStream dataStream = data.getInputStream();
                    try {
                        reportJSON = IOUtils.toString(dataStream, data.getEncoding());
                    } finally {
                        IOUtils.closeQuietly(dataStream);
                    }
                } else {
                    // This and any other failure while reading are rethrown by the catch below as
                    // a RuntimeException whose message is the original's toString.
                    throw new IllegalStateException("Unable to find file: "+filePath);
                }

            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString(), ex);
        }

        ReportDefinition reportDef = null;
        ReportRecord reportRecord = null;

        XMLUtil<ReportRecord> xmlUtil = null;

        try {
            // The text, whichever source it came from, is parsed as a ReportRecord by XMLUtil; a
            // JAXBException is rethrown unchecked.
            xmlUtil = (XMLUtil<ReportRecord>) XMLUtil.getXMLUtilReportRecordInstance();
            reportRecord = xmlUtil.read(reportJSON);

            reportDef = new ReportDefinition(reportRecord);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }

        return reportDef;
    }
    
    private void setReportParameters(AnalysisContext reportContent, ReportDefinition reportDef) {
      // A filter is bound only when parameters holds a value for it; filters without a value are
      // skipped and setReportParameter is not called for them.
      for (FilterDefinition filterDef : reportDef.getFilterDefinitions(reportContent).values()) {
          String[] paramValues = null;
          // Range filters need two entries named after the field: for a field Sales, Sales_START
          // "100" and Sales_END "500" become {"100", "500"}; if either entry is missing the filter
          // is skipped.
          if (filterDef.getOperator() == PredicateOperatorEnum.BETWEEN || filterDef.getOperator() == PredicateOperatorEnum.NUMERIC_BETWEEN) {
              String start = (String) parameters.get(filterDef.getFieldName() + "_START");
              String end = (String) parameters.get(filterDef.getFieldName() + "_END");
              if (start != null && end != null) {
                  paramValues = new String[] { start, end };
              } else {
                  continue;
              }
          } else {
              // Other filters take the entry named exactly after the field: a String[] is used as
              // is, a String becomes a one-element array, and any other object becomes a single
              // string through toString.
              Object vals = parameters.get(filterDef.getFieldName());
              if (vals != null) {
                  if (vals instanceof String[]) {
                      paramValues = (String[]) vals;
                  } else if (vals instanceof String) {
                      paramValues = new String[] { (String) vals };
                  } else {
                      paramValues = new String[] { vals.toString() };
                  }
              } else {
                  continue;
              }
          }

          reportParameterBinder.setReportParameter(reportContent, reportDef, filterDef, paramValues);
      }
    }

    /*
     * Reads the stream line by line as UTF-8, appending a newline after each
     * line, and closes the stream. A null stream gives an empty string.
     */
    public String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                is.close();
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    @Override
    public void setVarArgs(Map<String, Object> varArgs) {
        // The format is read from the same map that then becomes the parameter map, so
        // REPORT_FORMAT_TYPE also stays among the parameters; when it is absent, the earlier
        // format is kept.
        String reportFormatTypeStr = (String) varArgs.get("REPORT_FORMAT_TYPE");
        if (reportFormatTypeStr != null) {
            formatType = ReportFormatType.valueOf(reportFormatTypeStr);
        }
        // The map replaces the previous parameters rather than being merged with them.
        parameters = varArgs;
    }

    @Override
    public void setInputStream(InputStream in) {
        inputStream = in;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFile(RepositoryFile file) {
        this.file = file;
    }

    /**
     * Only filePath changes here; a RepositoryFile set through setFile still takes precedence when
     * the definition is read.
     */
    public void setReportDefinition(IActionSequenceResource reportDefinition) {
        filePath = reportDefinition.getAddress();
    }

    @Override
    public void setOutputStream(OutputStream out) {
        outputStream = out;
    }

    @Override
    public String getMimeType(String streamProviderInputName) {
        // Returns null for any format other than PDF, CSV or EXCEL; the stream name argument is
        // not used.
        String mimeType = null;
        if (formatType == ReportFormatType.PDF) {
            mimeType = PDF_MIME_TYPE;
        } else if (formatType == ReportFormatType.CSV) {
            mimeType = CSV_MIME_TYPE;
        } else if (formatType == ReportFormatType.EXCEL) {
            mimeType = EXCEL_MIME_TYPE;
        }
        return mimeType;
    }
    
    public String getReportFormatType() {
      
      return formatType.value();
    }
    @SuppressWarnings("unused")
    public void setReportFormatType(final String reportFormatType) {
      
      formatType = ReportFormatType.valueOf(reportFormatType);
    }

}
