/*
 * Aggregate functions for totals: shortName is the MDX function written before the parenthesis,
 * and caption is the display label.
 */
package com.calrodor.analyzer.report.mdx;

public enum AggregateType {
    AGG("Aggregate", "Total"),
    SUM("Sum", "Sum"),
    AVG("Avg", "Average"),
    CNT("Count", "Count"),
    MAX("Max", "Maximum"),
    MIN("Min", "Minimum");
	
	public final String shortName;
	public final String caption;
	
	AggregateType(String shortName, String caption) {
		this.shortName = shortName;
		this.caption = caption;
	}
}
