package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SizeByNegativesModeEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="SizeByNegativesModeEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="NEG_LOWEST"/>
 *     &lt;enumeration value="USE_ABS"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "SizeByNegativesModeEnum")
@XmlEnum
public enum SizeByNegativesModeEnum {

    NEG_LOWEST,
    USE_ABS;

    /**
     * The constant name doubles as the XML text; renaming it alters stored documents.
     */
    public String value() {
        return name();
    }

    /**
     * Case-sensitive lookup. Unknown text throws IllegalArgumentException; null throws
     * NullPointerException.
     */
    public static SizeByNegativesModeEnum fromValue(String v) {
        return valueOf(v);
    }

}
