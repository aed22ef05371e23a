/*
 * Lists the gradient kinds, with a stored XML text per constant that fromValue maps back to the
 * constant.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GradientEnum")
@XmlEnum
public enum GradientEnum {

    /**
     * There is no XmlEnumValue here, so JAXB uses the constant name, which equals the stored
     * "GRADIENT".
     */
    GRADIENT("GRADIENT"),
    @XmlEnumValue("THREE-COLOR")
    THREE_COLOR("THREE-COLOR"),
    @XmlEnumValue("FIVE-COLOR")
    FIVE_COLOR("FIVE-COLOR");
    private final String value;

    GradientEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the hyphenated XML text: "THREE-COLOR" returns THREE_COLOR, but "THREE_COLOR" throws
     * IllegalArgumentException.
     */
    public static GradientEnum fromValue(String v) {
        for (GradientEnum c : GradientEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
