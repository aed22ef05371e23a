package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for BackgroundFillEnum.
 * <p>
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="BackgroundFillEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="NONE"/>
 *     &lt;enumeration value="SOLID"/>
 *     &lt;enumeration value="GRADIENT"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "BackgroundFillEnum")
@XmlEnum
public enum BackgroundFillEnum {

  NONE,
  SOLID,
  GRADIENT;

  /**
   * Constant names double as the XML values, so renaming a constant changes the serialized form.
   */
  public String value() {
    return name();
  }

  /**
   * valueOf is case-sensitive; an unknown name throws IllegalArgumentException and null throws
   * NullPointerException.
   */
  public static BackgroundFillEnum fromValue(final String v) {
    return valueOf(v);
  }

}
