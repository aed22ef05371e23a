/*
 * Paper sizes for PDF output. Each constant carries its XML text, and fromValue maps text back to
 * a constant. The text differs from the constant name only where the name has an underscore, as
 * with A_4, which is written "A4".
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PDFPageSizeEnum")
@XmlEnum
public enum PDFPageSizeEnum {

    LETTER("LETTER"),
    LEGAL("LEGAL"),
    NOTE("NOTE"),
    TABLOID("TABLOID"),
    LEDGER("LEDGER"),
    POSTCARD("POSTCARD"),
    EXECUTIVE("EXECUTIVE"),
    @XmlEnumValue("A3")
    A_3("A3"),
    @XmlEnumValue("A4")
    A_4("A4"),
    @XmlEnumValue("A5")
    A_5("A5"),
    @XmlEnumValue("B4")
    B_4("B4"),
    @XmlEnumValue("B5")
    B_5("B5");
    /**
     * The XML text that value() returns and fromValue matches against.
     */
    private final String value;

    PDFPageSizeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Looks up by the XML text, not the constant name, so "A4" gives A_4.
     */
    public static PDFPageSizeEnum fromValue(String v) {
        for (PDFPageSizeEnum c : PDFPageSizeEnum.values()) {
            // The comparison is exact and case-sensitive. A null argument never matches, so it
            // falls through to the exception.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Unknown text, null included, ends here with the argument as the message.
        throw new IllegalArgumentException(v);
    }

}
