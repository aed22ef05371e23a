/*
 * Looks up annotation group names for a report and given names.
 */
package com.calrodor.analyzer.service;

import com.calrodor.analyzer.schema.report.Report;

import java.util.Collection;

public interface AnnotationGroupReader {
  Collection<String> getAnnotationGroupNames(Report report, String[] names);
}
