/*
 * Lists the two scopes a multi-chart range can use, bound to XML by their constant names.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MultiChartRangeScopeEnum")
@XmlEnum
public enum MultiChartRangeScopeEnum {

    GLOBAL,
    CELL;

    public String value() {
        return name();
    }

    /**
     * Strict Enum.valueOf lookup. Only "GLOBAL" or "CELL" succeed, and any other text throws
     * IllegalArgumentException.
     */
    public static MultiChartRangeScopeEnum fromValue(String v) {
        return valueOf(v);
    }

}
