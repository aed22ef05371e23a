package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ChartTypeEnum.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 *
 * <pre>
 * &lt;simpleType name="ChartTypeEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="VERTICAL_BAR"/>
 *     &lt;enumeration value="STACKED_VERTICAL_BAR"/>
 *     &lt;enumeration value="PCT_STACKED_VERTICAL_BAR"/>
 *     &lt;enumeration value="HORIZONTAL_BAR"/>
 *     &lt;enumeration value="STACKED_HORIZONTAL_BAR"/>
 *     &lt;enumeration value="PCT_STACKED_HORIZONTAL_BAR"/>
 *     &lt;enumeration value="LINE"/>
 *     &lt;enumeration value="STACKED_AREA"/>
 *     &lt;enumeration value="MULTIPLE_PIE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ChartTypeEnum")
@XmlEnum
public enum ChartTypeEnum {

  VERTICAL_BAR, STACKED_VERTICAL_BAR, PCT_STACKED_VERTICAL_BAR, HORIZONTAL_BAR, STACKED_HORIZONTAL_BAR,
  PCT_STACKED_HORIZONTAL_BAR, LINE, STACKED_AREA, MULTIPLE_PIE;

  public String value() {
    return name();
  }

  public static ChartTypeEnum fromValue(String v) {
    // valueOf throws IllegalArgumentException for an unknown string and NullPointerException for
    // null.
    return valueOf(v);
  }

}
