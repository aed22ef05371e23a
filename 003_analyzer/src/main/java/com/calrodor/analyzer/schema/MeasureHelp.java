/*
 * Carries help data for one measure: a repeated string list and a nested presentationFieldHelp
 * element, in that propOrder, plus name, formula, color and two boolean flags as XML attributes.
 * JAXB binds everything through the fields. The list getter lazily creates a live list. The two
 * flag getters turn an absent attribute into false, while the rest return the raw field.
 */
package com.calrodor.analyzer.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MeasureHelp", propOrder = {
    "lamRelationalCube",
    "presentationFieldHelp"
})
public class MeasureHelp implements Serializable {

  private final static long serialVersionUID = 1L;

  // A list of strings with no annotation, so each entry marshals as its own repeated
  // lamRelationalCube child element. There is no setter; use the list from getLamRelationalCube.
  protected List<String> lamRelationalCube;

  protected PresentationFieldHelp presentationFieldHelp;

  @XmlAttribute( name = "presentationFieldName" )
  protected String presentationFieldName;

  @XmlAttribute( name = "formula" )
  protected String formula;

  @XmlAttribute( name = "measureName" )
  protected String measureName;

  @XmlAttribute( name = "color" )
  protected String color;

  // Both flags are boxed so that an absent attribute stays null and is not written back on
  // marshalling.
  @XmlAttribute( name = "showFormattedValue" )
  protected Boolean showFormattedValue;

  @XmlAttribute( name = "calculated" )
  protected Boolean calculated;

  public List<String> getLamRelationalCube() {
    if ( lamRelationalCube == null ) {
      lamRelationalCube = new ArrayList<String>();
    }
    return this.lamRelationalCube;
  }

  public PresentationFieldHelp getPresentationFieldHelp() {
    return presentationFieldHelp;
  }

  public void setPresentationFieldHelp( PresentationFieldHelp value ) {
    this.presentationFieldHelp = value;
  }

  public String getPresentationFieldName() {
    return presentationFieldName;
  }

  public void setPresentationFieldName( String value ) {
    this.presentationFieldName = value;
  }

  public String getFormula() {
    return formula;
  }

  public void setFormula( String value ) {
    this.formula = value;
  }

  public String getMeasureName() {
    return measureName;
  }

  public void setMeasureName( String value ) {
    this.measureName = value;
  }

  public String getColor() {
    return color;
  }

  public void setColor( String value ) {
    this.color = value;
  }

  // Null and FALSE both give false; only an explicit TRUE gives true.
  public boolean isShowFormattedValue() {
    if ( showFormattedValue == null ) {
      return false;
    } else {
      return showFormattedValue;
    }
  }

  public void setShowFormattedValue( Boolean value ) {
    this.showFormattedValue = value;
  }

  // Follows the same null-to-false rule as isShowFormattedValue, so a measure read without a
  // calculated attribute reports false.
  public boolean isCalculated() {
    if ( calculated == null ) {
      return false;
    } else {
      return calculated;
    }
  }

  public void setCalculated( Boolean value ) {
    this.calculated = value;
  }

}
