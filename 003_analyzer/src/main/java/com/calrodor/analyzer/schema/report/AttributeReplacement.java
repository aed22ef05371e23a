package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AttributeReplacement complex type.
 * <p>
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AttributeReplacement">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="replacementOption" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="formula" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeReplacement", propOrder = {"replacementOption"})
public class AttributeReplacement implements Serializable {

  private final static long serialVersionUID = 1L;
  
  // Marked required, and the schema allows one or more options. The list is not checked here, so
  // an empty list marshals with no replacementOption elements.
  @XmlElement(required = true)
  
  protected List<String> replacementOption;
  
  // Optional; null when the attribute is absent.
  @XmlAttribute(name = "formula")
  
  protected String formula;

  /**
   * Gets the value of the replacementOption property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the replacementOption property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getReplacementOption().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getReplacementOption() {
    // Created on first access, so this getter never returns null; callers change the live list,
    // and there is no setter.
    if (replacementOption == null) {
      replacementOption = new ArrayList<String>();
    }
    return this.replacementOption;
  }

  /**
   * Gets the value of the formula property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getFormula() {
    return formula;
  }

  /**
   * Sets the value of the formula property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setFormula(final String value) {
    this.formula = value;
  }

}
