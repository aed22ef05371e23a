package com.calrodor.analyzer.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PresentationFieldHelp complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PresentationFieldHelp">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="originalPresentationFieldHelp" type="{http://www.calrodor.com}PresentationFieldHelp" minOccurs="0"/>
 *         &lt;element name="property" type="{http://www.calrodor.com}Property" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="customAction" type="{http://www.calrodor.com}CustomAction" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="modelInfo" type="{http://www.calrodor.com}ModelInfo" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="dbColumn" type="{http://www.calrodor.com}DbColumn" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="displayLabel" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="displayLabelPlural" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="displayDescription" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="isDefaultFavorite" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="businessGroup" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="formatString" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="formatCategory" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="formatScale" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="hidden" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="type" type="{http://www.calrodor.com}AttributeTypeEnum" />
 *       &lt;attribute name="aggregationType" type="{http://www.calrodor.com}AggregationTypeEnum" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PresentationFieldHelp", propOrder = {

  "originalPresentationFieldHelp", "property", "customAction", "modelInfo", "dbColumn"

})
public class PresentationFieldHelp implements Serializable {

  // Java serialization accepts older streams while this stays 1, even after fields change;
  // changing it makes those streams fail to deserialize.
  private static final long serialVersionUID = 1L;

  // The type refers to itself, so one field help can carry another nested to any depth; the
  // element is optional and this stays null when absent.
  protected PresentationFieldHelp originalPresentationFieldHelp;

  // With FIELD access, unannotated fields bind as child elements, and the XML order comes from
  // propOrder, not from the order the fields are declared. Each list field stays null until its
  // getter or unmarshalling fills it.
  protected List<Property> property;

  protected List<CustomAction> customAction;

  protected List<ModelInfo> modelInfo;

  // Optional single element; null when the XML has no dbColumn.
  protected DbColumn dbColumn;

  // Every attribute is optional; a null field means the attribute was absent and is left out on
  // marshal.
  @XmlAttribute(name = "name")
  protected String name;

  @XmlAttribute(name = "displayLabel")
  protected String displayLabel;

  @XmlAttribute(name = "displayLabelPlural")
  protected String displayLabelPlural;

  @XmlAttribute(name = "displayDescription")
  protected String displayDescription;

  // The Boolean wrapper keeps absent and explicit false apart in the field, even though the getter
  // reports both as false.
  @XmlAttribute(name = "isDefaultFavorite")
  protected Boolean isDefaultFavorite;

  @XmlAttribute(name = "businessGroup")
  protected String businessGroup;

  @XmlAttribute(name = "formatString")
  protected String formatString;

  @XmlAttribute(name = "formatCategory")
  protected String formatCategory;

  // No default is applied here, unlike the two boolean attributes, so getFormatScale returns null
  // when the attribute is absent and callers that unbox must check first.
  @XmlAttribute(name = "formatScale")
  protected Integer formatScale;

  // Same wrapper pattern as isDefaultFavorite: null means absent, and the getter supplies the
  // schema default of false.
  @XmlAttribute(name = "hidden")
  protected Boolean hidden;

  @XmlAttribute(name = "type")
  protected AttributeTypeEnum type;

  @XmlAttribute(name = "aggregationType")
  protected AggregationTypeEnum aggregationType;

  /**
   * Gets the value of the originalPresentationFieldHelp property.
   * 
   * @return possible object is {@link PresentationFieldHelp }
   * 
   */
  public PresentationFieldHelp getOriginalPresentationFieldHelp() {
    return originalPresentationFieldHelp;
  }

  /**
   * Sets the value of the originalPresentationFieldHelp property.
   * 
   * @param value
   *          allowed object is {@link PresentationFieldHelp }
   * 
   */
  public void setOriginalPresentationFieldHelp(final PresentationFieldHelp value) {
    this.originalPresentationFieldHelp = value;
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
    // Created on first access, so this getter never returns null and every call returns the same
    // list; items added to it are marshalled, and there is no setter to replace it.
    if (property == null) {
      property = new ArrayList<Property>();
    }
    return this.property;
  }

  /**
   * Gets the value of the customAction property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the customAction property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getCustomAction().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link CustomAction }
   * 
   * 
   */
  public List<CustomAction> getCustomAction() {
    // Same lazy creation as getProperty: never null, and the live list is shared with the caller.
    if (customAction == null) {
      customAction = new ArrayList<CustomAction>();
    }
    return this.customAction;
  }

  /**
   * Gets the value of the modelInfo property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the modelInfo property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getModelInfo().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link ModelInfo }
   * 
   * 
   */
  public List<ModelInfo> getModelInfo() {
    // Same lazy creation as getProperty: never null, and the live list is shared with the caller.
    if (modelInfo == null) {
      modelInfo = new ArrayList<ModelInfo>();
    }
    return this.modelInfo;
  }

  /**
   * Gets the value of the dbColumn property.
   * 
   * @return possible object is {@link DbColumn }
   * 
   */
  public DbColumn getDbColumn() {
    return dbColumn;
  }

  /**
   * Sets the value of the dbColumn property.
   * 
   * @param value
   *          allowed object is {@link DbColumn }
   * 
   */
  public void setDbColumn(final DbColumn value) {
    this.dbColumn = value;
  }

  /**
   * Gets the value of the name property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the value of the name property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setName(final String value) {
    this.name = value;
  }

  /**
   * Gets the value of the displayLabel property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getDisplayLabel() {
    return displayLabel;
  }

  /**
   * Sets the value of the displayLabel property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setDisplayLabel(final String value) {
    this.displayLabel = value;
  }

  /**
   * Gets the value of the displayLabelPlural property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getDisplayLabelPlural() {
    return displayLabelPlural;
  }

  /**
   * Sets the value of the displayLabelPlural property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setDisplayLabelPlural(final String value) {
    this.displayLabelPlural = value;
  }

  /**
   * Gets the value of the displayDescription property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getDisplayDescription() {
    return displayDescription;
  }

  /**
   * Sets the value of the displayDescription property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setDisplayDescription(final String value) {
    this.displayDescription = value;
  }

  /**
   * Gets the value of the isDefaultFavorite property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isIsDefaultFavorite() {
    // Null reads as false, the schema default. setIsDefaultFavorite(null) and
    // setIsDefaultFavorite(false) both read back false here, but only the second writes the
    // attribute.
    if (isDefaultFavorite == null) {
      return false;
    }
    return isDefaultFavorite;
  }

  /**
   * Sets the value of the isDefaultFavorite property.
   * 
   * @param value
   *          allowed object is {@link Boolean }
   * 
   */
  public void setIsDefaultFavorite(final Boolean value) {
    this.isDefaultFavorite = value;
  }

  /**
   * Gets the value of the businessGroup property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getBusinessGroup() {
    return businessGroup;
  }

  /**
   * Sets the value of the businessGroup property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setBusinessGroup(final String value) {
    this.businessGroup = value;
  }

  /**
   * Gets the value of the formatString property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getFormatString() {
    return formatString;
  }

  /**
   * Sets the value of the formatString property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setFormatString(final String value) {
    this.formatString = value;
  }

  /**
   * Gets the value of the formatCategory property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getFormatCategory() {
    return formatCategory;
  }

  /**
   * Sets the value of the formatCategory property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setFormatCategory(final String value) {
    this.formatCategory = value;
  }

  /**
   * Gets the value of the formatScale property.
   * 
   * @return possible object is {@link Integer }
   * 
   */
  public Integer getFormatScale() {
    return formatScale;
  }

  /**
   * Sets the value of the formatScale property.
   * 
   * @param value
   *          allowed object is {@link Integer }
   * 
   */
  public void setFormatScale(final Integer value) {
    this.formatScale = value;
  }

  /**
   * Gets the value of the hidden property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isHidden() {
    // Null reads as false, the schema default; as with isDefaultFavorite, only a non-null value is
    // written as an attribute.
    if (hidden == null) {
      return false;
    }
    return hidden;
  }

  /**
   * Sets the value of the hidden property.
   * 
   * @param value
   *          allowed object is {@link Boolean }
   * 
   */
  public void setHidden(final Boolean value) {
    this.hidden = value;
  }

  /**
   * Gets the value of the type property.
   * 
   * @return possible object is {@link AttributeTypeEnum }
   * 
   */
  public AttributeTypeEnum getType() {
    return type;
  }

  /**
   * Sets the value of the type property.
   * 
   * @param value
   *          allowed object is {@link AttributeTypeEnum }
   * 
   */
  public void setType(final AttributeTypeEnum value) {
    this.type = value;
  }

  /**
   * Gets the value of the aggregationType property.
   * 
   * @return possible object is {@link AggregationTypeEnum }
   * 
   */
  public AggregationTypeEnum getAggregationType() {
    return aggregationType;
  }

  /**
   * Sets the value of the aggregationType property.
   * 
   * @param value
   *          allowed object is {@link AggregationTypeEnum }
   * 
   */
  public void setAggregationType(final AggregationTypeEnum value) {
    this.aggregationType = value;
  }

}
