package com.calrodor.analyzer.schema.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for LineShapeEnum.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 *
 * <pre>
 * &lt;simpleType name="LineShapeEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="NONE"/>
 *     &lt;enumeration value="CIRCLE"/>
 *     &lt;enumeration value="SQUARE"/>
 *     &lt;enumeration value="DIAMOND"/>
 *     &lt;enumeration value="TRIANGE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 * 
 */
@XmlType(name = "LineShapeEnum")
@XmlEnum
public enum LineShapeEnum {

  /**
   * Constant names are the XML literals exactly as spelled, so renaming one changes what is read
   * and written.
   */
  NONE, CIRCLE, SQUARE, DIAMOND, TRIANGE;

  public String value() {
    return name();
  }

  public static LineShapeEnum fromValue(String v) {
    // Throws IllegalArgumentException for any string that is not exactly a constant name.
    return valueOf(v);
  }

}
