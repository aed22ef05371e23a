package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SummaryAcrossEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="SummaryAcrossEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="COLS"/>
 *     &lt;enumeration value="ROWS"/>
 *     &lt;enumeration value="GRAND"/>
 *     &lt;enumeration value="LABEL"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "SummaryAcrossEnum")
@XmlEnum
public enum SummaryAcrossEnum {

    COLS,
    ROWS,
    GRAND,
    LABEL;

    /**
     * The XML text equals the constant name; renaming a constant changes stored documents.
     */
    public String value() {
        return name();
    }

    /**
     * Exact, case-sensitive match. Unknown text throws IllegalArgumentException; null throws
     * NullPointerException.
     */
    public static SummaryAcrossEnum fromValue(String v) {
        return valueOf(v);
    }

}
