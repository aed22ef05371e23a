/*
 * Lists the three range kinds, each written in XML as its constant name. fromValue throws on any
 * other string.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RangeType")
@XmlEnum
public enum RangeType {

    BETWEEN,
    PRIOR,
    AFTER;

    public String value() {
        return name();
    }

    public static RangeType fromValue(String v) {
        return valueOf(v);
    }

}
