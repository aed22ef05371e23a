/*
 * Lists the comparison operators a filter condition can use, bound to XML by their constant names.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "FilterOperatorEnum")
@XmlEnum
public enum FilterOperatorEnum {

    LESS_THAN,
    GREATER_THAN,
    LESS_THAN_EQUAL,
    GREATER_THAN_EQUAL,
    EQUAL,
    NOT_EQUAL,
    BETWEEN,
    IS_NOT_EMPTY;

    public String value() {
        return name();
    }

    /**
     * Uses Enum.valueOf, so only an exact constant name such as "BETWEEN" is accepted. Unknown
     * text throws IllegalArgumentException, and null throws NullPointerException.
     */
    public static FilterOperatorEnum fromValue(String v) {
        return valueOf(v);
    }

}
