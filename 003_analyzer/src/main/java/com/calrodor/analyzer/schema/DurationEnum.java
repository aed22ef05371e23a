/*
 * Defines the JAXB-bound duration units with lower-case constants, so fromValue("month") works
 * while "MONTH" throws IllegalArgumentException from valueOf.
 */
package com.calrodor.analyzer.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DurationEnum")
@XmlEnum
public enum DurationEnum {

    year, halfYear, quarter, month, week, day, hour, minute, second, millisecond, instant, ordinal;

    public String value() {
        return name();
    }

    public static DurationEnum fromValue( String v ) {
        return valueOf( v );
    }

}
