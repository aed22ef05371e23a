/*
 * Lists the kinds of measure calculation, bound to XML by their constant names. Measure treats
 * VALUE as its default.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MeasureTypeEnum")
@XmlEnum
public enum MeasureTypeEnum {

    VALUE,
    PCTOF,
    RSUM,
    PCTRSUM,
    RANK,
    EXPRESSION,
    TREND;

    public String value() {
        return name();
    }

    /**
     * Strict Enum.valueOf lookup. "RSUM" matches, while unknown text throws
     * IllegalArgumentException.
     */
    public static MeasureTypeEnum fromValue(String v) {
        return valueOf(v);
    }

}
