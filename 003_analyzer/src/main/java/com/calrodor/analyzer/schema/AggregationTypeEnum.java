/*
 * Defines the JAXB-bound aggregation kinds; value() and fromValue() map to and from the exact
 * constant name, so unknown text throws.
 */
package com.calrodor.analyzer.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AggregationTypeEnum")
@XmlEnum
public enum AggregationTypeEnum {

    SUM, COUNT, COUNT_DISTINCT, MINIMUM, MAXIMUM, AVERAGE, NONE;

    public String value() {
        return name();
    }

    public static AggregationTypeEnum fromValue( String v ) {
        return valueOf( v );
    }

}
