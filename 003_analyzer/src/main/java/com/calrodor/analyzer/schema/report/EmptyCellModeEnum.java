/*
 * Lists the empty-cell modes, stored in XML by name; ChartOptions.getEmptyCellMode returns GAP
 * when unset.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EmptyCellModeEnum")
@XmlEnum
public enum EmptyCellModeEnum {
	
    GAP,
    ZERO,
    LINEAR;
    

    public String value() {
        return name();
    }

    /**
     * Unknown names throw IllegalArgumentException.
     */
    public static EmptyCellModeEnum fromValue(String v) {
        return valueOf(v);
    }
}
