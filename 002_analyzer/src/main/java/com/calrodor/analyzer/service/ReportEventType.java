/*
 * Lists five report event kinds: a run, a failure, three download formats.
 */
package com.calrodor.analyzer.service;

public enum ReportEventType {
    runReport,
    reportException,
    downloadCSV,
    downloadPDF,
    downloadXLS
}
