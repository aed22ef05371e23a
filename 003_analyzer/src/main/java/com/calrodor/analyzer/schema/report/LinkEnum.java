/*
 * Lists the link kinds a Link's type attribute can take, bound to XML by their constant names.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "LinkEnum")
@XmlEnum
public enum LinkEnum {

    URL,
    FILE,
    DASHBOARD;

    public String value() {
        return name();
    }

    /**
     * Strict Enum.valueOf lookup. Unknown text throws IllegalArgumentException, and null throws
     * NullPointerException.
     */
    public static LinkEnum fromValue(String v) {
        return valueOf(v);
    }

}
