/*
 * Serializable JAXB-bound container for three lists of help entries: attributes, measures and
 * hierarchy info, written as elements in that order. Each getter lazily creates an empty list, so
 * callers can add to the returned list directly. Each isSet check is true only for a non-null,
 * non-empty list. Each unset resets the list to null, so the next get creates a fresh one.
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
    "hierarchyInfo"
})
public class FieldHelp 
 implements Serializable {

  // Fixes the serialized form's version so instances stay readable as long as this value is
  // unchanged.
  private static final long serialVersionUID = 12343L;
  protected List<AttributeHelp> attributeHelp;
  protected List<MeasureHelp> measureHelp;
  protected List<HierarchyInfo> hierarchyInfo;

  /**
	 * @return the attributeHelp
	 */
	public List<AttributeHelp> getAttributeHelp() {
	  // The getter never returns null, so callers need no null check before adding entries.
	  if (attributeHelp == null) {
      attributeHelp = new ArrayList<AttributeHelp>();
    }
    return attributeHelp;
	}

	public boolean isSetAttributeHelp() {
    // A list that exists but is empty counts as not set.
    return ((attributeHelp!= null)&&(!attributeHelp.isEmpty()));
  }
	
	public void unsetAttributeHelp() {
        attributeHelp = null;
  }
  
  public List<MeasureHelp> getMeasureHelp() {
    if (measureHelp == null) {
      measureHelp = new ArrayList<MeasureHelp>();
    }
    return measureHelp;
  }
  
  public boolean isSetMeasureHelp() {
    return ((measureHelp!= null)&&(!measureHelp.isEmpty()));
  }
  
  public void unsetMeasureHelp() {
    measureHelp = null;
  }
  
  public List<HierarchyInfo> getHierarchyInfo() {
    if (hierarchyInfo == null) {
      hierarchyInfo = new ArrayList<HierarchyInfo>();
    }
    return hierarchyInfo;
  }
  
  public boolean isSetHierarchyInfo() {
    return ((hierarchyInfo!= null)&&(!hierarchyInfo.isEmpty()));
  }
  
  public void unsetHierarchyInfo() {
    hierarchyInfo = null;
  }
}
