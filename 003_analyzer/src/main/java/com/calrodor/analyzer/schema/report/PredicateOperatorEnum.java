/*
 * Lists the operators a Predicate can carry, each written in XML as its exact constant name.
 * fromValue passes the string to valueOf, so unknown text throws IllegalArgumentException and a
 * null string throws NullPointerException.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PredicateOperatorEnum")
@XmlEnum
public enum PredicateOperatorEnum {

    EQUAL,
    NOT_EQUAL,
    CONTAIN,
    NOT_CONTAIN,
    BEFORE,
    AFTER,
    BETWEEN,
    TIME_AGO,
    TIME_AHEAD,
    TIME_YAGO,
    TIME_RANGE_PREV,
    TIME_RANGE_NEXT,
    TOP_COUNT,
    /**
     * NULL here is an ordinary constant whose XML text is "NULL". It is distinct from a null
     * reference, which Predicate's getter turns into EQUAL.
     */
    NULL,
    NOT_NULL,
    NUMERIC_LESS_THAN,
    NUMERIC_GREATER_THAN,
    NUMERIC_LESS_THAN_EQUAL,
    NUMERIC_GREATER_THAN_EQUAL,
    NUMERIC_BETWEEN;

    public String value() {
        return name();
    }

    public static PredicateOperatorEnum fromValue(String v) {
        return valueOf(v);
    }

}
