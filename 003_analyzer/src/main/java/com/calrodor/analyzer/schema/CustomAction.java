/*
 * Holds a label and an fn string as two XML attributes bound by JAXB through the fields. It does
 * no validation or lookup, so both getters return exactly what was set or read, or null when
 * absent.
 */
package com.calrodor.analyzer.schema;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "CustomAction" )
public class CustomAction implements Serializable {

  private final static long serialVersionUID = 1L;

  @XmlAttribute( name = "label" )
  protected String label;

  @XmlAttribute( name = "fn" )
  protected String fn;

  public String getLabel() {
    return label;
  }

  public void setLabel( String value ) {
    this.label = value;
  }

  public String getFn() {
    return fn;
  }

  public void setFn( String value ) {
    this.fn = value;
  }

}
