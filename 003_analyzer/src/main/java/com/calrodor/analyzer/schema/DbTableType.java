/*
 * Defines the JAXB-bound table kinds; value() returns the constant name and fromValue() parses it,
 * throwing on unknown text.
 */
package com.calrodor.analyzer.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DbTableType")
@XmlEnum
public enum DbTableType {

    FACT_TABLE,
    DIMENSION,
    UNKNOWN;

    public String value() {
        return name();
    }

    public static DbTableType fromValue( String v ) {
        return valueOf( v );
    }

}
