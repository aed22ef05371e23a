package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ScalingEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ScalingEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="PERCENT"/>
 *     &lt;enumeration value="PAGE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ScalingEnum")
@XmlEnum
public enum ScalingEnum {

    PERCENT,
    PAGE;

    /**
     * The XML text equals the constant name, since no other value is declared.
     */
    public String value() {
        return name();
    }

    /**
     * Case-sensitive. "percent" throws IllegalArgumentException; null throws NullPointerException.
     */
    public static ScalingEnum fromValue(String v) {
        return valueOf(v);
    }

}
