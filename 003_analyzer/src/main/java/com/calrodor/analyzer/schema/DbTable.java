/*
 * Identifies one database table by schema and name, with its kind and optional key column strings,
 * all bound by JAXB as XML attributes on the fields. schema, name and tableType are marked
 * required, but the setters accept null.
 */
package com.calrodor.analyzer.schema;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "DbTable" )
public class DbTable implements Serializable {

  private final static long serialVersionUID = 1L;

  @XmlAttribute( name = "schema", required = true )
  protected String schema;

  @XmlAttribute( name = "name", required = true )
  protected String name;

  @XmlAttribute( name = "tableType", required = true )
  protected DbTableType tableType;

  @XmlAttribute( name = "primaryKey" )
  protected String primaryKey;

  @XmlAttribute( name = "foreignKey" )
  protected String foreignKey;

  public String getSchema() {
    return schema;
  }

  public void setSchema( String value ) {
    this.schema = value;
  }

  public String getName() {
    return name;
  }

  public void setName( String value ) {
    this.name = value;
  }

  /**
   * Null falls back to FACT_TABLE, so a table without a tableType reads as a fact table. The field
   * stays null, so marshalling still omits the attribute.
   */
  public DbTableType getTableType() {
    if ( tableType == null ) {
      return DbTableType.FACT_TABLE;
    } else {
      return tableType;
    }
  }

  public void setTableType( DbTableType value ) {
    this.tableType = value;
  }

  public String getPrimaryKey() {
    return primaryKey;
  }

  public void setPrimaryKey( String value ) {
    this.primaryKey = value;
  }

  public String getForeignKey() {
    return foreignKey;
  }

  public void setForeignKey( String value ) {
    this.foreignKey = value;
  }

}
