package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SortOrderEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="SortOrderEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="NONE"/>
 *     &lt;enumeration value="ASC"/>
 *     &lt;enumeration value="DESC"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "SortOrderEnum")
@XmlEnum
public enum SortOrderEnum {

    NONE,
    ASC,
    DESC;

    /**
     * The constant name is the XML text. This NONE belongs to a separate type from
     * TruncateType.NONE.
     */
    public String value() {
        return name();
    }

    /**
     * Case-sensitive. "asc" throws IllegalArgumentException; null throws NullPointerException.
     */
    public static SortOrderEnum fromValue(String v) {
        return valueOf(v);
    }

}
