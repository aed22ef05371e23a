/*
 * Lists four view filter modes whose XML text equals each constant's name; fromValue maps text
 * back through valueOf.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ViewFilterEnum")
@XmlEnum
public enum ViewFilterEnum {

    NONE,
    SINGLE,
    MULTIPLE,
    RANGE;

    public String value() {
        return name();
    }

    /**
     * valueOf throws IllegalArgumentException for text that matches no constant exactly.
     */
    public static ViewFilterEnum fromValue(String v) {
        return valueOf(v);
    }

}
