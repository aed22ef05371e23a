/*
 * Lists the number-format categories, each bound to a human-readable XML text such as "General
 * Number". The constructor stores that text, and fromValue maps it back.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "FormatCategoryEnum")
@XmlEnum
public enum FormatCategoryEnum {

    @XmlEnumValue("Default")
    DEFAULT("Default"),
    @XmlEnumValue("General Number")
    GENERAL_NUMBER("General Number"),
    /**
     * The constant name contains a dollar sign, which is legal in a Java identifier. Its XML form
     * is "Currency ($)".
     */
    @XmlEnumValue("Currency ($)")
    CURRENCY_$("Currency ($)"),
    @XmlEnumValue("Percentage (%)")
    PERCENTAGE("Percentage (%)"),
    @XmlEnumValue("Expression")
    EXPRESSION("Expression");
    private final String value;

    FormatCategoryEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the display text exactly, not the constant name. "General Number" returns
     * GENERAL_NUMBER, while "GENERAL_NUMBER" throws IllegalArgumentException, as does null.
     */
    public static FormatCategoryEnum fromValue(String v) {
        for (FormatCategoryEnum c : FormatCategoryEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
