package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TruncateType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="TruncateType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="NONE"/>
 *     &lt;enumeration value="ROW"/>
 *     &lt;enumeration value="COL"/>
 *     &lt;enumeration value="BOTH"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "TruncateType")
@XmlEnum
public enum TruncateType {

    NONE,
    ROW,
    COL,
    BOTH;

    /**
     * The XML text is the constant name. This NONE is distinct from SortOrderEnum.NONE.
     */
    public String value() {
        return name();
    }

    /**
     * Case-sensitive. "row" throws IllegalArgumentException; null throws NullPointerException.
     */
    public static TruncateType fromValue(String v) {
        return valueOf(v);
    }

}
