/*
 * Lists the marker shapes a line can use, bound to XML by their constant names.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "LineShapeEnum")
@XmlEnum
public enum LineShapeEnum {

    NONE,
    CIRCLE,
    SQUARE,
    DIAMOND,
    TRIANGLE,
    CROSS;

    public String value() {
        return name();
    }

    /**
     * Strict Enum.valueOf lookup. "CIRCLE" matches, while "circle" throws
     * IllegalArgumentException.
     */
    public static LineShapeEnum fromValue(String v) {
        return valueOf(v);
    }

}
