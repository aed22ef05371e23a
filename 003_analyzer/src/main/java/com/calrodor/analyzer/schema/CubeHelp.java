/*
 * Carries display and configuration help for one cube, bound to XML by JAXB through its fields.
 * fieldHelp is a nested child element and the rest are attributes. Paired fields such as
 * displayLabel and originalDisplayLabel are independent, and nothing here copies one into the
 * other. Only isHidden and getFieldListView substitute defaults for absent attributes; every other
 * getter returns the raw field, possibly null.
 */
package com.calrodor.analyzer.schema;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "CubeHelp", propOrder = { "fieldHelp" } )
public class CubeHelp implements Serializable {

  private final static long serialVersionUID = 1L;

  // The single nested element, and the only one named in propOrder; it stays null when absent
  // because no getter creates it.
  protected FieldHelp fieldHelp;

  @XmlAttribute( name = "formula" )
  protected String formula;

  @XmlAttribute( name = "displayLabel" )
  protected String displayLabel;

  @XmlAttribute( name = "originalDisplayLabel" )
  protected String originalDisplayLabel;

  @XmlAttribute( name = "displayDesc" )
  protected String displayDesc;

  @XmlAttribute( name = "originalDisplayDesc" )
  protected String originalDisplayDesc;

  @XmlAttribute( name = "configurationDesc" )
  protected String configurationDesc;

  @XmlAttribute( name = "resourceURL" )
  protected String resourceURL;

  @XmlAttribute( name = "hidden" )
  protected Boolean hidden;

  // Bound as xs:dateTime, so the attribute text is parsed as a lexical dateTime (date, 'T', time,
  // optional zone) into an XMLGregorianCalendar.
  @XmlAttribute( name = "updated" )
  @XmlSchemaType( name = "dateTime" )
  protected XMLGregorianCalendar updated;

  @XmlAttribute( name = "updatedBy" )
  protected String updatedBy;

  @XmlAttribute( name = "fieldListView" )
  protected FieldListViewEnum fieldListView;

  public FieldHelp getFieldHelp() {
    return fieldHelp;
  }

  public void setFieldHelp( FieldHelp value ) {
    this.fieldHelp = value;
  }

  public String getFormula() {
    return formula;
  }

  public void setFormula( String value ) {
    this.formula = value;
  }

  public String getDisplayLabel() {
    return displayLabel;
  }

  public void setDisplayLabel( String value ) {
    this.displayLabel = value;
  }

  public String getOriginalDisplayLabel() {
    return originalDisplayLabel;
  }

  public void setOriginalDisplayLabel( String value ) {
    this.originalDisplayLabel = value;
  }

  public String getDisplayDesc() {
    return displayDesc;
  }

  public void setDisplayDesc( String value ) {
    this.displayDesc = value;
  }

  public String getOriginalDisplayDesc() {
    return originalDisplayDesc;
  }

  public void setOriginalDisplayDesc( String value ) {
    this.originalDisplayDesc = value;
  }

  public String getConfigurationDesc() {
    return configurationDesc;
  }

  public void setConfigurationDesc( String value ) {
    this.configurationDesc = value;
  }

  public String getResourceURL() {
    return resourceURL;
  }

  public void setResourceURL( String value ) {
    this.resourceURL = value;
  }

  // An absent attribute reads as false.
  public boolean isHidden() {
    if ( hidden == null ) {
      return false;
    } else {
      return hidden;
    }
  }

  public void setHidden( Boolean value ) {
    this.hidden = value;
  }

  public XMLGregorianCalendar getUpdated() {
    return updated;
  }

  public void setUpdated( XMLGregorianCalendar value ) {
    this.updated = value;
  }

  public String getUpdatedBy() {
    return updatedBy;
  }

  public void setUpdatedBy( String value ) {
    this.updatedBy = value;
  }

  // An absent attribute reads as CMDVIEWCATEGORY. The field itself stays null, so marshalling an
  // untouched object writes no fieldListView attribute even though this getter reports one.
  public FieldListViewEnum getFieldListView() {
    if ( fieldListView == null ) {
      return FieldListViewEnum.CMDVIEWCATEGORY;
    } else {
      return fieldListView;
    }
  }

  // Passing null restores the default that the getter reports.
  public void setFieldListView( FieldListViewEnum value ) {
    this.fieldListView = value;
  }

}
