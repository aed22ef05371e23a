/*
 * Holds help metadata as an olapSchemaFile attribute plus repeated presentationFieldHelp and
 * cubeHelp child elements, in that propOrder. Both list getters lazily create an empty ArrayList
 * and return it live, so entries are added through the getter; there are no list setters. The
 * schema file string is stored and returned as given.
 */
package com.calrodor.analyzer.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "MetadataHelp", propOrder = {
  "presentationFieldHelp",
  "cubeHelp"
} )
public class MetadataHelp implements Serializable {

  private final static long serialVersionUID = 1L;

  protected List<PresentationFieldHelp> presentationFieldHelp;

  protected List<CubeHelp> cubeHelp;

  @XmlAttribute( name = "olapSchemaFile" )
  protected String olapSchemaFile;

  public List<PresentationFieldHelp> getPresentationFieldHelp() {
    if ( presentationFieldHelp == null ) {
      presentationFieldHelp = new ArrayList<PresentationFieldHelp>();
    }
    return this.presentationFieldHelp;
  }

  public List<CubeHelp> getCubeHelp() {
    if ( cubeHelp == null ) {
      cubeHelp = new ArrayList<CubeHelp>();
    }
    return this.cubeHelp;
  }

  public String getOlapSchemaFile() {
    return olapSchemaFile;
  }

  public void setOlapSchemaFile( String value ) {
    this.olapSchemaFile = value;
  }

}
