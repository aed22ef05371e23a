/*
 * Pairs a business group name with its description as two optional XML attributes, bound by JAXB
 * through the fields. There is no element content and no default, so either getter returns null
 * when its attribute was absent.
 */
package com.calrodor.analyzer.schema;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "BusinessGroupInfo" )
public class BusinessGroupInfo implements Serializable {

  private final static long serialVersionUID = 1L;

  @XmlAttribute( name = "businessGroup" )
  protected String businessGroup;

  @XmlAttribute( name = "description" )
  protected String description;

  public String getBusinessGroup() {
    return businessGroup;
  }

  public void setBusinessGroup( String value ) {
    this.businessGroup = value;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription( String value ) {
    this.description = value;
  }

}
