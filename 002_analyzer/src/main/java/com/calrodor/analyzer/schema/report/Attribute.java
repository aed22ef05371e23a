package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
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
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="Attribute">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="displayLabels" type="{www.calrodor.com}DisplayLabels"/>
 *         &lt;element name="displayFormat" type="{www.calrodor.com}DisplayFormat"/>
 *         &lt;element name="property" type="{www.calrodor.com}Property" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="link" type="{www.calrodor.com}Link" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="formula" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="showSubtotal" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="sortOrderEnum" type="{www.calrodor.com}SortOrderEnum" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attribute", propOrder = {
    "displayLabels",
    "displayFormat",
    "property",
    "link"
})
public class Attribute implements Serializable
{
  // Access is by field, so JAXB reads and writes the fields below directly and never calls the
  // getters. The defaults the getters apply are therefore never written back out. Changing this
  // UID makes earlier Java-serialized instances fail to deserialize.
  private static final long serialVersionUID = 1L;
  
  // These four are child elements, written in the propOrder sequence of the type annotation.
  // Reordering them must keep that list and the schema sequence in step.
  protected DisplayLabels displayLabels;
  protected DisplayFormat displayFormat;
  protected List<Property> property;
  protected Link link;
  // The remaining fields are XML attributes, and a null field is left out when marshalling.
  @XmlAttribute
  protected String formula;
  @XmlAttribute
  protected Boolean showSubtotal;
  @XmlAttribute
  protected SortOrderEnum sortOrderEnum;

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
   * @param displayLabels
   *          allowed object is {@link DisplayLabels }
   * 
   */
  public void setDisplayLabels(DisplayLabels displayLabels) {
    this.displayLabels = displayLabels;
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
   * @param displayFormat
   *          allowed object is {@link DisplayFormat }
   * 
   */
  public void setDisplayFormat(DisplayFormat displayFormat) {
    this.displayFormat = displayFormat;
  }

  /**
   * Gets the value of the property property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present inside
   * the JAXB object. This is why there is not a <CODE>set</CODE> method for the property
   * property.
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
    // The list is created on first access, so callers never see null and add through this getter
    // instead of a setter. An empty list marshals to no property elements.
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
   * @param link
   *          allowed object is {@link Link }
   * 
   */
  public void setLink(Link link) {
    this.link = link;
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
   * @param formula
   *          allowed object is {@link String }
   * 
   */
  public void setFormula(String formula) {
    this.formula = formula;
  }

  /**
   * Gets the value of the showSubtotal property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isShowSubtotal() {
    // A missing showSubtotal attribute reads as true, and passing null to the setter brings that
    // default back.
    return showSubtotal == null ? true : showSubtotal;
  }

  /**
   * Sets the value of the showSubtotal property.
   * 
   * @param showSubtotal
   *          allowed object is {@link Boolean }
   * 
   */
  public void setShowSubtotal(Boolean showSubtotal) {
    this.showSubtotal = showSubtotal;
  }

  /**
   * Gets the value of the sortOrderEnum property.
   * 
   * @return possible object is {@link SortOrderEnum }
   * 
   */
  public SortOrderEnum getSortOrderEnum() {
    // A missing sortOrderEnum reads as ASC here, unlike Measure, where it reads as NONE.
    return sortOrderEnum == null ? SortOrderEnum.ASC : sortOrderEnum;
  }

  /**
   * Sets the value of the sortOrderEnum property.
   * 
   * @param sortOrderEnum
   *          allowed object is {@link SortOrderEnum }
   * 
   */
  public void setSortOrderEnum(SortOrderEnum sortOrderEnum) {
    this.sortOrderEnum = sortOrderEnum;
  }
}
