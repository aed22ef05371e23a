/*
 * Describes one database column by name and data type, plus the table it belongs to. JAXB binds
 * the table as a required child element and name and dataType as required attributes. The required
 * flags shape the schema; the setters accept null without checks.
 */
package com.calrodor.analyzer.schema;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "DbColumn", propOrder = { "table" } )
public class DbColumn implements Serializable {

  private final static long serialVersionUID = 1L;

  @XmlElement( required = true )
  protected DbTable table;

  @XmlAttribute( name = "name", required = true )
  protected String name;

  @XmlAttribute( name = "dataType", required = true )
  protected String dataType;

  public DbTable getTable() {
    return table;
  }

  public void setTable( DbTable value ) {
    this.table = value;
  }

  public String getName() {
    return name;
  }

  public void setName( String value ) {
    this.name = value;
  }

  public String getDataType() {
    return dataType;
  }

  public void setDataType( String value ) {
    this.dataType = value;
  }

}
