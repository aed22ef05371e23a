/*
 * Writes audit records for report runs and failures through AuditHelper. Each public log method
 * writes an "instance_start" record carrying a summary of the report definition, then an
 * "instance_end" or "instance_failed" record with the total time. Both records carry the same
 * request id, taken from the definition's ReportTimer. The path of each record is the report's
 * folder, or a fixed label when the report has none.
 */
package com.calrodor.analyzer.service;

import com.calrodor.analyzer.content.AnalyzerContentGenerator;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportTimer;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Filter;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.Path;
import com.calrodor.analyzer.service.impl.AnalysisAreaManager;

import java.util.HashSet;
import java.util.Set;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.audit.AuditHelper;

/**
 * This class exists as a wrapper arround the mechanism used for tracking usage.
 */
public class UsageTrackingService {

    private AnalysisAreaManager analysisAreaManager;

    /**
     * Labels are the raw formulas, unchanged; a null formula is added to the set and printed as
     * "null" in the summary.
     */
    private String getMeasureLabel(final Measure measure) {
        String formula = measure.getFormula();

        return formula;
    }

    private String getAttributeLabel(final Attribute attribute) {
        String formula = attribute.getFormula();

        return formula;
    }

    private static final String APPLICATION_NAME = "Analyzer";

    private String createReportDefinitionSummary(ReportDefinition reportDefinition) {
        // A HashSet drops duplicate formulas, such as an attribute used on both rows and columns,
        // and gives the details no fixed order.
        Set<String> details = new HashSet<String>();
        for (Measure measure : reportDefinition.getVisibleMeasures()) {
            details.add(getMeasureLabel(measure));
        }

        for (Attribute attribute : reportDefinition.getRowAttributes()) {
            details.add(getAttributeLabel(attribute));
        }

        for (Attribute attribute : reportDefinition.getColumnAttributes()) {
            details.add(getAttributeLabel(attribute));
        }

        // Only the filters may be null here; the measure and attribute lists are iterated without
        // a check.
        if (reportDefinition.getFilters() != null) {
            for (Filter filter : reportDefinition.getFilters()) {
                details.add(filter.getFormula());
            }
        }

        // E.g. catalog Sales, cube Orders and one measure [Measures].[Qty] give
        // "Sales~Orders~[Measures].[Qty]".
        StringBuffer buf = new StringBuffer();
        buf.append(reportDefinition.getCatalog()).append("~").append(reportDefinition.getCube());
        for (String detail : details) {
            buf.append("~");
            buf.append(detail);
        }

        return buf.toString();
    }

    public void logRunReport(final IPentahoSession session, final ReportDefinition reportDefinition) {
        // The start record takes duration 0 and the summary; the end record takes the output
        // format name and the timer's total time.
        ReportTimer cacheHelper = reportDefinition.getCacheHelper();
        AuditHelper.audit(
        		session.getId(), 
        		session.getName(), 
        		getPath(reportDefinition),
                AnalyzerContentGenerator.class.getName(), 
                APPLICATION_NAME, 
                "instance_start", 
                cacheHelper.getRequestId(),
                truncateTo1024(createReportDefinitionSummary(reportDefinition)), 
                0f, null);
        AuditHelper.audit(
        		session.getId(), 
        		session.getName(), 
        		getPath(reportDefinition),
                AnalyzerContentGenerator.class.getName(), 
                APPLICATION_NAME, 
                "instance_end", 
                cacheHelper.getRequestId(),
                reportDefinition.getFormatType().toString(), 
                cacheHelper.getTotalTime(), null);
    }

    /**
     * Repeats the start record of logRunReport, so a failed run also leaves its summary, then
     * records the truncated exception details; null details stay null.
     */
    public void logReportException(final IPentahoSession session, final ReportDefinition reportDefinition, final String exceptionDetails) {
        ReportTimer cacheHelper = reportDefinition.getCacheHelper();
        AuditHelper.audit(
        		session.getId(), 
        		session.getName(), 
        		getPath(reportDefinition),
                AnalyzerContentGenerator.class.getName(),
                APPLICATION_NAME, 
                "instance_start", 
                cacheHelper.getRequestId(),
                truncateTo1024(createReportDefinitionSummary(reportDefinition)), 
                0f, null);
        AuditHelper.audit(
        		session.getId(), 
        		session.getName(), 
        		getPath(reportDefinition),
                AnalyzerContentGenerator.class.getName(), 
                APPLICATION_NAME, 
                "instance_failed",
                cacheHelper.getRequestId(), 
                truncateTo1024(exceptionDetails),
                cacheHelper.getTotalTime(), null);
    }

    public void setAnalysisAreaManager(final AnalysisAreaManager analysisAreaManager) {
        this.analysisAreaManager = analysisAreaManager;
    }

    private String getPath(ReportDefinition reportDefinition) {
    	// getCommonStorageAttributes must not be null; a missing path, missing folder or empty
    	// folder all fall back to "New Analyzer Report".
    	Path p = reportDefinition.getCommonStorageAttributes().getPath();
    	
    	if(p != null && p.getFolder() != null && p.getFolder().length() != 0) {
    		return p.getFolder();
    	} else {
    		return "New Analyzer Report";
    	}
    }

    /**
     * Keeps at most 1024 UTF-16 chars: a 1500-char summary is cut to its first 1024, while shorter
     * text and null pass through unchanged.
     */
    private String truncateTo1024(String input) {
        if (input == null) {
            return null;
        }
        return input.substring(0, Math.min(1024, input.length()));
    }
}
