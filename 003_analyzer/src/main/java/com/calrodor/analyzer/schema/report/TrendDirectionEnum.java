package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TrendDirectionEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="TrendDirectionEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="LAG"/>
 *     &lt;enumeration value="LEAD"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "TrendDirectionEnum")
@XmlEnum
public enum TrendDirectionEnum {

    LAG,
    LEAD;

    /**
     * The constant name is the XML text, since no other value is declared.
     */
    public String value() {
        return name();
    }

    /**
     * Case-sensitive. "lag" throws IllegalArgumentException; null throws NullPointerException.
     */
    public static TrendDirectionEnum fromValue(String v) {
        return valueOf(v);
    }

}
