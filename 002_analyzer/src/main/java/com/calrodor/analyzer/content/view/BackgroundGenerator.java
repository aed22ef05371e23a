/*
 * Runs a saved report in the background and writes it out as CSV, PDF or Excel. The constructor
 * wires a renderer with the services inherited from the base class. execute loads the report from
 * the repository, opens an analysis context for its catalog and applies the requested format. It
 * then submits the report through the renderer, fetches the result by its request id and picks the
 * writer that matches the format.
 */
package com.calrodor.analyzer.content.view;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportResult;
import com.calrodor.analyzer.schema.report.ReportFormatType;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository.IContentItem;

public class BackgroundGenerator extends SubscriptionGeneratorBase {

  ReportRenderer renderer;

  public BackgroundGenerator(IParameterProvider parameterProviderObject, IContentItem contentItemObject, OutputStream outObject) {
    super(parameterProviderObject, contentItemObject, outObject);

    renderer = new ReportRenderer();
    renderer.setAnalysisAreaManager(analysisAreaManager);
    renderer.setReportRequestService(reportRequestService);
    renderer.setCVAppContext(appContext);
    renderer.setUsageTracker(usageTrackingService);

  }

  public void execute() {
    try {

      ReportDefinition report = loadReportFromRepository();

      AnalysisContext context = analysisAreaManager.createOlapConnection(report.getCatalog());

      // the requested output format overrides the one stored in the report
      ReportFormatType type = ReportFormatType.valueOf(params.getStringParameter("report-format-type", ReportFormatType.PDF.name()));
      report.setFormatType(type);

      String reportID = renderer.submitReport(context, report, null).getId();
      ReportResult rs = renderer.getReportResult(reportID, -1, true);
      // A missing result becomes an IllegalStateException, which the catch rethrows.
      if (rs == null) {
        throw new IllegalStateException();
      }

      // Any format other than CSV, PDF or Excel passes all three checks and writes nothing.
      if (type.equals(ReportFormatType.CSV)) {
        contentItem.setMimeType("text/csv");
        // The CSV text uses the encoding in the default.csv.encoding property and falls back to
        // UTF-8.
        String defaultEncoding = appContext.getProperty("default.csv.encoding", "UTF-8");
        OutputStreamWriter osw = new OutputStreamWriter(out, defaultEncoding);
        PrintWriter writer = new PrintWriter(osw);

        renderer.writeCsv(writer, rs, false, false);
        // flush pushes the buffered text into out; the writer is not closed, so out stays open.
        writer.flush();

      } else if (type.equals(ReportFormatType.PDF)) {
        contentItem.setMimeType("application/pdf");
        renderer.writePdf(out, rs);
      } else if (type.equals(ReportFormatType.EXCEL)) {

        contentItem.setMimeType("application/vnd.ms-excel");
        renderer.writeExcel(out, rs);
      }

    } catch (Throwable t) {
      // Checked and unchecked failures alike propagate unwrapped.
      throw sneakyThrow(t);
    }
  }

  @Override
  String getSubIdKey() {
    return "SUB_ID";
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

}
