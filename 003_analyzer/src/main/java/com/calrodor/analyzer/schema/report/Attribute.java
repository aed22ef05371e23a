package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Attribute complex type.
 * <p>
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Attribute">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="displayLabels" type="{http://reporting.pentaho.org}DisplayLabels" minOccurs="0"/>
 *         &lt;element name="displayFormat" type="{http://reporting.pentaho.org}DisplayFormat" minOccurs="0"/>
 *         &lt;element name="property" type="{http://reporting.pentaho.org}Property" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="link" type="{http://reporting.pentaho.org}Link" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="formula" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="showSubtotal" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *       &lt;attribute name="sortOrderEnum" type="{http://reporting.pentaho.org}SortOrderEnum" />
 *       &lt;attribute name="gembarId" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="gembarOrdinal" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="sortFormula" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attribute", propOrder = {"displayLabels", "displayFormat", "property", "link"})
public class Attribute implements Serializable {

  // Java serialization accepts older streams while this stays 1; changing it makes those streams
  // fail to deserialize.
  private final static long serialVersionUID = 1L;
  
  protected DisplayLabels displayLabels;
  
  protected DisplayFormat displayFormat;
  
  // The qualified name and the simple name Property in getProperty resolve to the same class,
  // because it is in this package.
  protected List<com.calrodor.analyzer.schema.report.Property> property;
  
  protected Link link;
  
  @XmlAttribute(name = "formula")
  
  protected String formula;
  
  // The schema default here is true, not false, so a null field reads as true through
  // isShowSubtotal.
  @XmlAttribute(name = "showSubtotal")
  protected Boolean showSubtotal;
  
  @XmlAttribute(name = "sortOrderEnum")
  
  protected SortOrderEnum sortOrderEnum;
  
  @XmlAttribute(name = "gembarId")
  
  protected String gembarId;
  
  // BigInteger matches xs:integer, which has no size limit; there is no default, so this getter
  // can return null.
  @XmlAttribute(name = "gembarOrdinal")
  
  protected BigInteger gembarOrdinal;
  
  @XmlAttribute(name = "sortFormula")
  
  protected String sortFormula;

  /**
   * Gets the value of the displayLabels property.
   * 
   * @return possible object is {@link DisplayLabels }
   * 
   */
  public DisplayLabels getDisplayLabels() {
    return displayLabels;
  }

  /**
   * Sets the value of the displayLabels property.
   * 
   * @param value
   *          allowed object is {@link DisplayLabels }
   * 
   */
  public void setDisplayLabels(final DisplayLabels value) {
    this.displayLabels = value;
  }

  /**
   * Gets the value of the displayFormat property.
   * 
   * @return possible object is {@link DisplayFormat }
   * 
   */
  public DisplayFormat getDisplayFormat() {
    return displayFormat;
  }

  /**
   * Sets the value of the displayFormat property.
   * 
   * @param value
   *          allowed object is {@link DisplayFormat }
   * 
   */
  public void setDisplayFormat(final DisplayFormat value) {
    this.displayFormat = value;
  }

  /**
   * Gets the value of the property property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the property property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getProperty().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link Property }
   * 
   * 
   */
  public List<Property> getProperty() {
    // Created on first access, so this getter never returns null; callers change the live list,
    // and there is no setter.
    if (property == null) {
      property = new ArrayList<Property>();
    }
    return this.property;
  }

  /**
   * Gets the value of the link property.
   * 
   * @return possible object is {@link Link }
   * 
   */
  public Link getLink() {
    return link;
  }

  /**
   * Sets the value of the link property.
   * 
   * @param value
   *          allowed object is {@link Link }
   * 
   */
  public void setLink(final Link value) {
    this.link = value;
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

  /**
   * Gets the value of the showSubtotal property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isShowSubtotal() {
    // Null reads as true, so setShowSubtotal(null) leaves subtotals shown. Only an explicit false
    // turns them off, and only a non-null value is written as an attribute.
    if (showSubtotal == null) {
      return true;
    }
    return showSubtotal;
  }

  /**
   * Sets the value of the showSubtotal property.
   * 
   * @param value
   *          allowed object is {@link Boolean }
   * 
   */
  public void setShowSubtotal(final Boolean value) {
    this.showSubtotal = value;
  }

  /**
   * Gets the value of the sortOrderEnum property.
   * 
   * @return possible object is {@link SortOrderEnum }
   * 
   */
  public SortOrderEnum getSortOrderEnum() {
    // An absent attribute reads as ASC, although the schema fragment above declares no default.
    // The field stays null, so marshalling still omits the attribute, and callers cannot tell
    // absent from an explicit ASC.
    if (sortOrderEnum == null) {
      return SortOrderEnum.ASC;
    }
    return sortOrderEnum;
  }

  /**
   * Sets the value of the sortOrderEnum property.
   * 
   * @param value
   *          allowed object is {@link SortOrderEnum }
   * 
   */
  public void setSortOrderEnum(final SortOrderEnum value) {
    this.sortOrderEnum = value;
  }

  /**
   * Gets the value of the gembarId property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getGembarId() {
    return gembarId;
  }

  /**
   * Sets the value of the gembarId property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setGembarId(final String value) {
    this.gembarId = value;
  }

  /**
   * Gets the value of the gembarOrdinal property.
   * 
   * @return possible object is {@link BigInteger }
   * 
   */
  public BigInteger getGembarOrdinal() {
    return gembarOrdinal;
  }

  /**
   * Sets the value of the gembarOrdinal property.
   * 
   * @param value
   *          allowed object is {@link BigInteger }
   * 
   */
  public void setGembarOrdinal(final BigInteger value) {
    this.gembarOrdinal = value;
  }

  /**
   * Gets the value of the sortFormula property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getSortFormula() {
    return sortFormula;
  }

  /**
   * Sets the value of the sortFormula property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setSortFormula(final String value) {
    this.sortFormula = value;
  }

}
