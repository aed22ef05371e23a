package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TopBottomEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="TopBottomEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="TOP"/>
 *     &lt;enumeration value="BOTTOM"/>
 *     &lt;enumeration value="TOP_BOTTOM"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "TopBottomEnum")
@XmlEnum
public enum TopBottomEnum {

    TOP,
    BOTTOM,
    TOP_BOTTOM;

    /**
     * The XML text is the constant name; renaming one changes stored documents.
     */
    public String value() {
        return name();
    }

    /**
     * Exact, case-sensitive match. Unknown text throws IllegalArgumentException; null throws
     * NullPointerException.
     */
    public static TopBottomEnum fromValue(String v) {
        return valueOf(v);
    }

}
