package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReportTypeEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ReportTypeEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="PIVOT"/>
 *     &lt;enumeration value="CHART"/>
 *     &lt;enumeration value="KPI"/>
 *     &lt;enumeration value="FUNNEL"/>
 *     &lt;enumeration value="FORM"/>
 *     &lt;enumeration value="LIST"/>
 *     &lt;enumeration value="JSON"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ReportTypeEnum")
@XmlEnum
public enum ReportTypeEnum {

    /**
     * The constant names are the XML values; renaming one changes the text written and accepted.
     */
    PIVOT,
    CHART,
    KPI,
    FUNNEL,
    FORM,
    LIST,
    JSON;

    public String value() {
        return name();
    }

    /**
     * Exact, case-sensitive match by constant name. Unknown text throws IllegalArgumentException,
     * and null throws NullPointerException.
     */
    public static ReportTypeEnum fromValue(String v) {
        return valueOf(v);
    }

}
