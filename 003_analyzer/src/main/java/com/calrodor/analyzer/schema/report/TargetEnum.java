package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TargetEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="TargetEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="CURRENT"/>
 *     &lt;enumeration value="NEW_TAB"/>
 *     &lt;enumeration value="NEW_WINDOW"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "TargetEnum")
@XmlEnum
public enum TargetEnum {

    CURRENT,
    NEW_TAB,
    NEW_WINDOW;

    /**
     * The constant name is the XML text, so renaming one changes what is written and accepted.
     */
    public String value() {
        return name();
    }

    /**
     * Case-sensitive. Unknown text throws IllegalArgumentException; null throws
     * NullPointerException.
     */
    public static TargetEnum fromValue(String v) {
        return valueOf(v);
    }

}
