/*
 * Defines the fixed set of page sizes an XML report definition can name, bound by JAXB to the XML
 * text of each size. Each constant keeps that XML text, and fromValue turns the text back into the
 * constant.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ExcelPageSizeEnum")
@XmlEnum
public enum ExcelPageSizeEnum {

    /**
     * JAXB writes A_4 and A_5 as "A4" and "A5". The other constants use their own names, which
     * match their stored values.
     */
    @XmlEnumValue("A4")
    A_4("A4"),
    @XmlEnumValue("A5")
    A_5("A5"),
    ENVELOPE_10("ENVELOPE_10"),
    ENVELOPE_CS("ENVELOPE_CS"),
    ENVELOPE_DL("ENVELOPE_DL"),
    ENVELOPE_MONARCH("ENVELOPE_MONARCH"),
    EXECUTIVE("EXECUTIVE"),
    LEGAL("LEGAL"),
    LETTER("LETTER");
    private final String value;

    ExcelPageSizeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear scan with a case-sensitive exact match, so "a4" or "A_4" throws. A null argument
     * matches nothing and throws IllegalArgumentException with a null message.
     */
    public static ExcelPageSizeEnum fromValue(String v) {
        for (ExcelPageSizeEnum c : ExcelPageSizeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
