/*
 * Declares the report operations: building a ReportRequest from a context and definition, running
 * it into a ReportGrid, listing members of a level, producing the request's MDX text, checking
 * calculated-measure MDX, and setting a parameter filter's values.
 */
package com.calrodor.analyzer.service;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.FilterDefinition;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportRequest;
import com.calrodor.analyzer.report.ReportGrid;

/**
 * createReportRequest turns an analysis context and a report definition into the ReportRequest
 * that runReport and getMembersByLevel take.
 */
public interface ReportService {

    public ReportGrid runReport(ReportRequest rr);

    /**
     * Takes the same ReportRequest as runReport plus a level formula and a count, and also returns
     * its result as a ReportGrid.
     */
    public ReportGrid getMembersByLevel(ReportRequest reportRequest, String levelFormula, boolean respectFilters, int topCount);

    public String getReportMDX(ReportRequest request);

    public ReportRequest createReportRequest(AnalysisContext context, ReportDefinition reportDefinition);

    public String validateCalculatedMeasure(AnalysisContext context, ReportDefinition reportDefinition, String mdx);

    public void setReportParameter(AnalysisContext context, ReportDefinition reportDefinition, FilterDefinition parameter, String[] values);

}
