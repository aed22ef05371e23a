/*
 * Describes one hierarchy as a formula attribute plus an ordered list of LevelInfo child elements.
 * getLevelInfo lazily creates and returns the live list, and that list is the only way to add
 * levels.
 */
package com.calrodor.analyzer.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "HierarchyInfo", propOrder = { "levelInfo" } )
public class HierarchyInfo implements Serializable {

  private final static long serialVersionUID = 1L;

  // Marked required in the schema, but an empty or null list marshals to no levelInfo elements.
  @XmlElement( required = true )
  protected List<LevelInfo> levelInfo;

  @XmlAttribute( name = "formula" )
  protected String formula;

  public List<LevelInfo> getLevelInfo() {
    if ( levelInfo == null ) {
      levelInfo = new ArrayList<LevelInfo>();
    }
    return this.levelInfo;
  }

  public String getFormula() {
    return formula;
  }

  public void setFormula( String value ) {
    this.formula = value;
  }

}
