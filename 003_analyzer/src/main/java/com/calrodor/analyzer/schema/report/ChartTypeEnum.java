/*
 * Lists the chart kinds, stored in XML by constant name; ChartOptions.getChartType returns
 * VERTICAL_BAR when none is set.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ChartTypeEnum")
@XmlEnum
public enum ChartTypeEnum {
	
    VERTICAL_BAR,
    STACKED_VERTICAL_BAR,
    PCT_STACKED_VERTICAL_BAR,
    HORIZONTAL_BAR,
    STACKED_HORIZONTAL_BAR,
    PCT_STACKED_HORIZONTAL_BAR,
    LINE,
    STACKED_AREA,
    MULTIPLE_PIE,
    SCATTER,
    CUSTOM;

    public String value() {
        return name();
    }

    /**
     * valueOf matches names case-sensitively and throws IllegalArgumentException for any name not
     * listed here.
     */
    public static ChartTypeEnum fromValue(String v) {
        return valueOf(v);
    }

}
