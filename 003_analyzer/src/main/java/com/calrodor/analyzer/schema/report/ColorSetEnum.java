package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/* This Enum is used to set the Color Set for the Scatter Charts.
 * 
 * ("RYG" is the default).
 * */
@XmlType(name = "ColorSetEnum")
@XmlEnum
public enum ColorSetEnum {
	
	RYG,
	RYB,
	BLUE,
	GRAY;

	public String value() {
        return name();
    }

    /**
     * Throws IllegalArgumentException for any name outside these four, and NullPointerException
     * for null.
     */
    public static ColorSetEnum fromValue(String v) {
        return valueOf(v);
    }

}
