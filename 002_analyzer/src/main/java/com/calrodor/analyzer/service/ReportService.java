package com.calrodor.analyzer.service;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.ParameterDescriptor;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.ReportRequest;
import com.calrodor.analyzer.report.ReportResult;

/**
 * createReportRequest turns an analysis context and a report definition into the ReportRequest
 * that runReport and getMembers take.
 */
public interface ReportService {

    public ReportResult runReport(ReportRequest rr);

    public ReportResult getMembers(ReportRequest reportRequest, String uniqueMemberName, boolean nonEmpty, boolean full, int flag);

    public ReportRequest createReportRequest(AnalysisContext context, ReportDefinition reportDefinition);

    public String validateCalculatedMeasure(AnalysisContext context, ReportDefinition reportDefinition, String mdx);

    public void setReportParameter(ReportDefinition reportDefinition, ParameterDescriptor parameter, String[] values);

}
