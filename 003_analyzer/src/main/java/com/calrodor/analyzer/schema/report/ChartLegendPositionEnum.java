package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ChartLegendPositionEnum.
 * <p>
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="ChartLegendPositionEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="TOP"/>
 *     &lt;enumeration value="RIGHT"/>
 *     &lt;enumeration value="BOTTOM"/>
 *     &lt;enumeration value="LEFT"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ChartLegendPositionEnum")
@XmlEnum
public enum ChartLegendPositionEnum {

  /**
   * Constant names double as the XML values, so renaming or reordering by name changes the
   * serialized form.
   */
  TOP,
  RIGHT,
  BOTTOM,
  LEFT;

  public String value() {
    return name();
  }

  /**
   * valueOf is case-sensitive, so "top" throws IllegalArgumentException, and null throws
   * NullPointerException.
   */
  public static ChartLegendPositionEnum fromValue(final String v) {
    return valueOf(v);
  }

}
