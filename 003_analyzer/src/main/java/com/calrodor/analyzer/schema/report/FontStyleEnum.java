/*
 * Lists the font styles a report can name, bound to XML by the constant names.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "FontStyleEnum")
@XmlEnum
public enum FontStyleEnum {

    PLAIN,
    BOLD,
    ITALIC;

    public String value() {
        return name();
    }

    /**
     * Only exact constant names work: "BOLD" matches, but "Bold" throws IllegalArgumentException.
     */
    public static FontStyleEnum fromValue(String v) {
        return valueOf(v);
    }

}
