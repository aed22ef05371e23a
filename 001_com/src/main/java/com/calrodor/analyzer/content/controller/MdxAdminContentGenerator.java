/*
 * Administrator pages for Analyzer: a thread pool report for the report request service, the
 * report query log, and an MDX console for one catalog. The constructor rejects any session that
 * is not a platform administrator, so none of the write methods run for other users. writeMdxPage
 * writes a form that posts MDX back to the same page when the request carries no MDX. When it does
 * carry MDX, writeMdxPage runs it on a fresh OLAP connection and renders the cell set as an HTML
 * table. All output goes through writeString to the output stream passed to the constructor.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.content.AnalyzerLifecycleListener;
import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.ReportQueryLog;
import com.calrodor.analyzer.report.ReportRequestService;
import com.calrodor.analyzer.report.mdx.MDXConstants;
import com.calrodor.analyzer.service.CVBaseAppContext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mondrian.rolap.RolapUtil;

import org.apache.log4j.Logger;
import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.OlapException;
import org.olap4j.Position;
import org.olap4j.metadata.Member;
import org.owasp.encoder.Encode;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.springframework.security.access.AccessDeniedException;

public class MdxAdminContentGenerator extends AnalyzerContentController {
    
    /**
     * Debug lines go to the logger named after Mondrian's RolapUtil class, not after this class.
     */
    private static Logger logger = Logger.getLogger(RolapUtil.class);

    public MdxAdminContentGenerator(final IParameterProvider parameterProvider, final IContentItem contentItem,final OutputStream outputStream) {
        
        // The access check uses the pentahoSession and localizedMessages fields inherited from
        // AnalyzerContentController, so it has to follow the super call.
        super(null, parameterProvider, contentItem,outputStream);

        SecurityHelper sh = SecurityHelper.getInstance();
        
        if(!sh.isPentahoAdministrator(pentahoSession) ) {
          
          throw new AccessDeniedException(this.localizedMessages.getString("AccessDeniedAdministrator")); 
        }
        
    }

    public void writeReportRequestStatus() throws IOException {

      // The log text from ReportQueryLog is written as is, without any escaping.
      writeString(outputStream,  ReportQueryLog.getLog());
    }
    
    public void writeThreadPoolInfo() throws IOException {

      // Each value below is read from the ReportRequestService singleton at the moment its row is
      // written.
      ReportRequestService rrs = AnalyzerLifecycleListener.getInstance().getReportRequestService();
      
      writeString(outputStream, "Pentaho Analyzer Report Request Thread Pool Information<br><br>");
      writeString(outputStream, "<table border=\"1\">");
      writeString(outputStream, "<tr><td>activeCount</td><td>" + rrs.getActiveCount() + "</td><td># of requests that are actively running in Mondrian</td></tr>");
      writeString(outputStream, "<tr><td>corePoolSize</td><td>" + rrs.getCorePoolSize() + "</td><td>Core number of threads in pool</td></tr>");
      writeString(outputStream, "<tr><td>largestPoolSize</td><td>" + rrs.getLargestPoolSize() + "</td><td></td></tr>");
      writeString(outputStream, "<tr><td>maximumPoolSize</td><td>" + rrs.getMaximumPoolSize() + "</td><td>Maximum number of threads in pool</td></tr>");
      writeString(outputStream, "<tr><td>keepAliveTimeSec</td><td>" + rrs.getKeepAliveTimeSec() + "</td><td>Worker threads idle for this number of seconds are released</td></tr>");
      writeString(outputStream, "<tr><td>resultExpireTimeSec</td><td>" + rrs.getResultExpireSec() + "</td><td>Results completed for over this amount of time are expired</td></tr>");
      writeString(outputStream, "<tr><td>resultCleanupTimeSec</td><td>" + rrs.getResultCleanupSec() + "</td><td>When a new request is submitted, if clean up interval has elapsed, then perform clean up of"
          + "expired results</td></tr>");
      writeString(outputStream, "<tr><td>poolSize</td><td>" + rrs.getPoolSize() + "</td><td></td></tr>");
      writeString(outputStream, "<tr><td>taskCount</td><td>" + rrs.getTaskCount() + "</td><td># of request that have been processed</td></tr>");
      writeString(outputStream, "<tr><td>queueSize</td><td>" + rrs.getQueueSize() + "</td><td># of requests that are queued up to run</td></tr>");
      writeString(outputStream, "<tr><td>queueRemainingCapacity</td><td>" + rrs.getQueueRemainingCapacity() + "</td><td></td></tr>");
      writeString(outputStream, "<tr><td>futuresMapSize</td><td>" + rrs.getFuturesMapSize() + "</td><td>Size of request ID to future task map</td></tr>");
      writeString(outputStream, "</table>");
    }

    public void writeMdxPage() throws IOException, OlapException {
        
        // An absent mdx parameter selects the form; a present one runs the query.
        String mdx = parameterProvider.getStringParameter("mdx", null);
        String catalogName = parameterProvider.getStringParameter("catalog", null);
        
        // A catalog is required in both modes; without one the request fails before anything is
        // written.
        if (catalogName == null) {
            throw new  IllegalStateException("No catalog specified in request");
        }
        if (mdx == null) {
            // print the link to open the log and present a form to enter the query
            String logLink = "";
            // The log link appears unless the report.mdx.ui.logging property is false, and the
            // property defaults to true.
            if (CVBaseAppContext.getInstance().getBooleanProperty("report.mdx.ui.logging", true)) {
                
                logLink = "<a href='log' target='_blank'>"+this.localizedMessages.getString("adminOpenLog")+"</a> | ";
            }
            // The catalog is URL-encoded for the query string and the result is then escaped for
            // the HTML attribute; the hidden field below needs only the attribute escaping.
            String clearCacheLink = "<a href='../ajax/clearCache?catalog=" + Encode.forHtmlAttribute(URLEncoder.encode(catalogName, "UTF-8")) + "' target='_blank'>"
                    + this.localizedMessages.getString("reportAdminActionClearCache")+"</a>";
            writeString(outputStream,        logLink + clearCacheLink);
            writeString(outputStream,        "<form action='mdx' method='post' target='_blank'>");
            writeString(outputStream,        "<input type='hidden' name='catalog' value='" + Encode.forHtmlAttribute(catalogName) + "'/>");
            writeString(outputStream,        "<textarea name='mdx' rows='20' cols='100'></textarea>");
            writeString(outputStream,        "<br><input type='submit' value='"+this.localizedMessages.getString("adminExecuteMDX")+"' />");
            writeString(outputStream,        "</form>");

        } else {
          
          AnalysisContext reportContent = analysisAreaManager.createOlapConnection(catalogName,getAnnotations());
          
          try {
            
             SecurityHelper sh = SecurityHelper.getInstance();
             // Query logging is switched on for administrators and off otherwise before the query
             // runs.
             if (sh.isPentahoAdministrator(pentahoSession)) { ReportQueryLog.setLogging(true);  } 
             else { ReportQueryLog.setLogging(false);}
             
             logger.debug(mdx);
             // The logged time covers preparing and executing the query only, not building the
             // HTML.
             long time = Calendar.getInstance().getTimeInMillis();
             CellSet cs = reportContent.getOlapConnection().prepareOlapStatement(mdx).executeQuery();
             logger.debug(" ****** Total: " + String.valueOf(Calendar.getInstance().getTimeInMillis() - time) + "ms");
    
             StringBuilder html = new StringBuilder();
             
             html.append("<div id='pivotTable'><table border='1'>");
             html.append(MDXConstants.LINE_SEPARATOR);
    
             // Axis 0 supplies the columns and, when present, axis 1 the rows; with a single axis
             // the table gets one row of cells.
             List<Position> columns = cs.getAxes().get(0).getPositions();
             List<Position> rows = null;
             int axes = 1;
             if (cs.getAxes().size() > 1) {
                 rows = cs.getAxes().get(1).getPositions();
                 axes = 2;
             }
             // Num of header rows
             int hdrRows = columns.get(0).getMembers().size();
             int hdrCols = 0;
             // hdrCols stays 0 when there is no row axis or the row axis has no positions.
             if (axes == 2 && !rows.isEmpty()) {
                 hdrCols = rows.get(0).getMembers().size();
             }
             // There is one header row per member of a column position; with columns (USA, Sales),
             // (USA, Cost), (Canada, Sales), the first row shows USA with colspan 2 and Canada
             // with colspan 1, and the second row shows Sales, Cost and Sales one cell each.
             for (int i = 0; i < hdrRows; i++) {
                 html.append("<tr class='columnHeaders'>");
    
                 // Axis labels
                 if (i == 0 && axes > 1) {
                     // On the first header row of a two-axis result, a blank corner cell spans all
                     // header rows and the row header columns, so column headers line up above the
                     // cells.
                     html.append("<td nowrap class='slicer' rowspan='").append(hdrRows).append("' colspan='").append(hdrCols).append("'>");
                     html.append("&nbsp;</td>");
                 }
    
                 // Column header values
                 for (int j = 0; j < columns.size(); j++) {
                     Member m = columns.get(j).getMembers().get(i);
                     int colSpan = 1;
                     // Neighbouring positions merge only when they hold the very same Member
                     // object, compared with ==; advancing j here makes the outer loop skip the
                     // merged positions.
                     while (j + 1 < columns.size() && columns.get(j + 1).getMembers().get(i) == m) {
                         j++;
                         colSpan++;
                     }
                     // Member unique names and formatted cell values are HTML-encoded before being
                     // appended, here and in the cells below.
                     html.append("<td class='columnheading' colspan='").append(colSpan).append("'><div>")
                             .append(Encode.forHtml(m.getUniqueName())).append("</div></td>");
                 }
                 html.append("</tr>");
                 html.append(MDXConstants.LINE_SEPARATOR);
             }
    
             if (axes > 1) {
                 // Row headers & row values.
                 for (int i = 0; i < rows.size(); i++) {
                     html.append("<tr class='rowHeaders'>");
                     for (Member m : rows.get(i).getMembers()) {
                         String label = m.getUniqueName();
                         html.append("<td nowrap class='subTotal'>").append(Encode.forHtml(label)).append("</td>");
                     }
                     for (int j = 0; j < columns.size(); j++) {
                         List<Integer> coords = new ArrayList<Integer>();
                         html.append("<td class='cells'><div>");
                         coords.add(j);
                         coords.add(i);
                         // Cell coordinates follow axis order: column index first, row index
                         // second.
                         Cell cell = cs.getCell(coords);
                         html.append(Encode.forHtml(cell.getFormattedValue()));
                         html.append("</div></td>");
                     }
                     html.append("</tr>");
                     html.append(MDXConstants.LINE_SEPARATOR);
                 }
             } else {
                 html.append("<tr>");
                 // Row values
                 for (int j = 0; j < columns.size(); j++) {
                     html.append("<td class='cells'><div>");
                     List<Integer> coords = new ArrayList<Integer>();
                     coords.add(j);
                     Cell cell = cs.getCell(coords);
                     html.append(Encode.forHtml(cell.getFormattedValue()));
                     html.append("</div></td>");
                 }
                 html.append("</tr>");
                 html.append(MDXConstants.LINE_SEPARATOR);
             }
    
             html.append("</table></div>");
             html.append(MDXConstants.LINE_SEPARATOR);
    
             writeString(outputStream, html.toString());
          } finally {
              // The OLAP connection is closed even when the query or the rendering fails.
              reportContent.close();
          }
        }
    }
}
