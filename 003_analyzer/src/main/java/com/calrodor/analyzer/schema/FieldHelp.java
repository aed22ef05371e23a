/*
 * Groups four lists of help entries, for attributes, measures, hierarchies and business groups,
 * each as a repeated child element in propOrder sequence. There are no setters. Each getter
 * creates an empty ArrayList on its first call and returns the live list, so callers add or remove
 * entries on it directly. Unmarshalling writes the fields directly, and a list that was never read
 * or filled stays null and marshals as no elements.
 */
package com.calrodor.analyzer.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldHelp", propOrder = {
    "attributeHelp",
    "measureHelp",
    "hierarchyInfo",
    "businessGroupInfo"
})
public class FieldHelp implements Serializable {

  private final static long serialVersionUID = 1L;

  protected List<AttributeHelp> attributeHelp;

  protected List<MeasureHelp> measureHelp;

  protected List<HierarchyInfo> hierarchyInfo;

  protected List<BusinessGroupInfo> businessGroupInfo;

  public List<AttributeHelp> getAttributeHelp() {
    if ( attributeHelp == null ) {
      attributeHelp = new ArrayList<AttributeHelp>();
    }
    return this.attributeHelp;
  }

  public List<MeasureHelp> getMeasureHelp() {
    if ( measureHelp == null ) {
      measureHelp = new ArrayList<MeasureHelp>();
    }
    return this.measureHelp;
  }

  public List<HierarchyInfo> getHierarchyInfo() {
    if ( hierarchyInfo == null ) {
      hierarchyInfo = new ArrayList<HierarchyInfo>();
    }
    return this.hierarchyInfo;
  }

  public List<BusinessGroupInfo> getBusinessGroupInfo() {
    if ( businessGroupInfo == null ) {
      businessGroupInfo = new ArrayList<BusinessGroupInfo>();
    }
    return this.businessGroupInfo;
  }

}
