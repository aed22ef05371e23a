package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ChartDisplayUnits.
 * <p>
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="ChartDisplayUnits">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="UNITS_0"/>
 *     &lt;enumeration value="UNITS_2"/>
 *     &lt;enumeration value="UNITS_3"/>
 *     &lt;enumeration value="UNITS_4"/>
 *     &lt;enumeration value="UNITS_5"/>
 *     &lt;enumeration value="UNITS_6"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ChartDisplayUnits")
@XmlEnum
public enum ChartDisplayUnits {

  /**
   * There is no UNITS_1, so ordinals do not follow the digits: UNITS_2 has ordinal 1 and UNITS_6
   * has ordinal 5. Look values up by name, not by ordinal.
   */
  UNITS_0,
  UNITS_2,
  UNITS_3,
  UNITS_4,
  UNITS_5,
  UNITS_6;

  public String value() {
    return name();
  }

  /**
   * valueOf needs an exact constant name; "units_2" or an unknown name throws
   * IllegalArgumentException.
   */
  public static ChartDisplayUnits fromValue(final String v) {
    return valueOf(v);
  }

}
