package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for LabelWidths complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="LabelWidths">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="labelWidth" type="{www.calrodor.com}LabelWidth" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LabelWidths", propOrder = {
    "labelWidth"
})
public class LabelWidths implements Serializable
{
  // Changing this UID breaks Java deserialization of earlier instances.
  private static final long serialVersionUID = 1L;
  
  protected List<LabelWidth> labelWidth;

  /**
   * Gets the value of the labelWidth property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present inside
   * the JAXB object. This is why there is not a <CODE>set</CODE> method for the labelWidth
   * property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getLabelWidth().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link LabelWidth }
   * 
   * 
   */
  public List<LabelWidth> getLabelWidth() {
    // The list is created lazily, so the getter never returns null and stands in for a setter. The
    // list returned is live, and an empty one marshals to no labelWidth elements.
    if (labelWidth == null) {
      labelWidth = new ArrayList<LabelWidth>();
    }
    return this.labelWidth;
  }

}
