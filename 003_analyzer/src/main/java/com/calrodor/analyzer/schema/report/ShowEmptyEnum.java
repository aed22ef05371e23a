package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ShowEmptyEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ShowEmptyEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="SHOW_MEASURE"/>
 *     &lt;enumeration value="SHOW_CALCULATED_MEASURE"/>
 *     &lt;enumeration value="SHOW_EMPTY"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ShowEmptyEnum")
@XmlEnum
public enum ShowEmptyEnum {

    SHOW_MEASURE,
    SHOW_CALCULATED_MEASURE,
    SHOW_EMPTY;

    /**
     * The XML text is the constant name, so renaming a constant changes what is written and
     * accepted.
     */
    public String value() {
        return name();
    }

    /**
     * Exact, case-sensitive match. Unknown text throws IllegalArgumentException; null throws
     * NullPointerException.
     */
    public static ShowEmptyEnum fromValue(String v) {
        return valueOf(v);
    }

}
