/*
 * Names the two axes of a report grid: rows and columns.
 */
package com.calrodor.analyzer.report;

public enum AxisType {
    ROW,
    COLUMN,
}
