/*
 * Holds help metadata for one attribute, bound to XML by JAXB through its fields. The nested
 * presentationFieldHelp becomes a child element and every other instance field becomes an
 * attribute of the same name. Boxed types and enums keep an absent attribute as null rather than a
 * default, so callers can tell unset from set. Only isUseDateLookup turns null into a value. The
 * other getters hand back the stored field unchanged, null included.
 */
package com.calrodor.analyzer.schema;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "AttributeHelp", propOrder = { "presentationFieldHelp" } )
public class AttributeHelp implements Serializable {

  // Version id for Java serialization; it is static, so JAXB does not map it.
  private final static long serialVersionUID = 1L;

  // Has no annotation, so under FIELD access JAXB maps it as a child element; it is the only entry
  // in propOrder. It stays null when absent because no getter creates it.
  protected PresentationFieldHelp presentationFieldHelp;

  @XmlAttribute( name = "presentationFieldName" )
  protected String presentationFieldName;

  @XmlAttribute( name = "formula" )
  protected String formula;

  @XmlAttribute( name = "hierarchy" )
  protected String hierarchy;

  @XmlAttribute( name = "level" )
  protected String level;

  @XmlAttribute( name = "currentDateMember" )
  protected String currentDateMember;

  // Boxed so that a missing attribute stays null and is not written back on marshalling; see
  // isUseDateLookup for how null is read.
  @XmlAttribute( name = "useDateLookup" )
  protected Boolean useDateLookup;

  // The enum attributes are bound by constant name; for example type="TIME_MONTH" yields
  // AttributeTypeEnum.TIME_MONTH.
  @XmlAttribute( name = "type" )
  protected AttributeTypeEnum type;

  @XmlAttribute( name = "dataType" )
  protected String dataType;

  @XmlAttribute( name = "duration" )
  protected DurationEnum duration;

  @XmlAttribute( name = "geoRole" )
  protected String geoRole;

  @XmlAttribute( name = "geoRequiredParents" )
  protected String geoRequiredParents;

  @XmlAttribute( name = "dimension" )
  protected String dimension;

  // The four dateFilter fields are boxed Integers that stay null when their attribute is absent.
  // Their getters return that null unchanged, so unboxing one without a check throws
  // NullPointerException.
  @XmlAttribute( name = "dateFilterStart" )
  protected Integer dateFilterStart;

  @XmlAttribute( name = "dateFilterEnd" )
  protected Integer dateFilterEnd;

  @XmlAttribute( name = "dateFilterDefaultStart" )
  protected Integer dateFilterDefaultStart;

  @XmlAttribute( name = "dateFilterDefaultEnd" )
  protected Integer dateFilterDefaultEnd;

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

  public String getHierarchy() {
    return hierarchy;
  }

  public void setHierarchy( String value ) {
    this.hierarchy = value;
  }

  public String getLevel() {
    return level;
  }

  public void setLevel( String value ) {
    this.level = value;
  }

  public String getCurrentDateMember() {
    return currentDateMember;
  }

  public void setCurrentDateMember( String value ) {
    this.currentDateMember = value;
  }

  // Treats an absent attribute as false, so null and FALSE both give false; only an explicit TRUE
  // gives true.
  public boolean isUseDateLookup() {
    if ( useDateLookup == null ) {
      return false;
    } else {
      return useDateLookup;
    }
  }

  // Passing null returns the flag to the absent state, which reads back as false.
  public void setUseDateLookup( Boolean value ) {
    this.useDateLookup = value;
  }

  public AttributeTypeEnum getType() {
    return type;
  }

  public void setType( AttributeTypeEnum value ) {
    this.type = value;
  }

  public String getDataType() {
    return dataType;
  }

  public void setDataType( String value ) {
    this.dataType = value;
  }

  public DurationEnum getDuration() {
    return duration;
  }

  public void setDuration( DurationEnum value ) {
    this.duration = value;
  }

  public String getGeoRole() {
    return geoRole;
  }

  public void setGeoRole( String value ) {
    this.geoRole = value;
  }

  public String getGeoRequiredParents() {
    return geoRequiredParents;
  }

  public void setGeoRequiredParents( String value ) {
    this.geoRequiredParents = value;
  }

  public String getDimension() {
    return dimension;
  }

  public void setDimension( String value ) {
    this.dimension = value;
  }

  public Integer getDateFilterStart() {
    return dateFilterStart;
  }

  public void setDateFilterStart( Integer value ) {
    this.dateFilterStart = value;
  }

  public Integer getDateFilterEnd() {
    return dateFilterEnd;
  }

  public void setDateFilterEnd( Integer value ) {
    this.dateFilterEnd = value;
  }

  public Integer getDateFilterDefaultStart() {
    return dateFilterDefaultStart;
  }

  public void setDateFilterDefaultStart( Integer value ) {
    this.dateFilterDefaultStart = value;
  }

  public Integer getDateFilterDefaultEnd() {
    return dateFilterDefaultEnd;
  }

  public void setDateFilterDefaultEnd( Integer value ) {
    this.dateFilterDefaultEnd = value;
  }

}
