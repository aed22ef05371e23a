/*
 * Holds one hierarchy level as a display string and a formula string, both optional XML attributes
 * bound by JAXB through the fields. The getters return null when the attribute was absent, and the
 * setters store values unchecked.
 */
package com.calrodor.analyzer.schema;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "LevelInfo" )
public class LevelInfo implements Serializable {

  private final static long serialVersionUID = 1L;

  @XmlAttribute( name = "display" )
  protected String display;

  @XmlAttribute( name = "formula" )
  protected String formula;

  public String getDisplay() {
    return display;
  }

  public void setDisplay( String value ) {
    this.display = value;
  }

  public String getFormula() {
    return formula;
  }

  public void setFormula( String value ) {
    this.formula = value;
  }

}
