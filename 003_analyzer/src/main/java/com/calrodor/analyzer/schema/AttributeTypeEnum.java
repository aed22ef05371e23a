/*
 * Defines the JAXB-bound attribute kinds: plain ATTRIBUTE plus time levels from TIME_YEAR down to
 * TIME_SECOND; value() and fromValue() use the exact constant name.
 */
package com.calrodor.analyzer.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AttributeTypeEnum")
@XmlEnum
public enum AttributeTypeEnum {

    ATTRIBUTE,
    TIME_YEAR,
    TIME_HALFYEAR,
    TIME_QUARTER,
    TIME_MONTH,
    TIME_WEEK,
    TIME_DATE,
    TIME_HOUR,
    TIME_MINUTE,
    TIME_SECOND;

    public String value() {
        return name();
    }

    public static AttributeTypeEnum fromValue( String v ) {
        return valueOf( v );
    }

}
