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
 * Java class for Predicate complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="Predicate">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="member" type="{www.calrodor.com}Member" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="containsExpression" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ordinal" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="operatorEnum" type="{www.calrodor.com}PredicateOperatorEnum" />
 *       &lt;attribute name="preset" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="parameterName" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="count" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Predicate", propOrder = {
    "member",
    "containsExpression"
})
public class Predicate implements Serializable
{
  // Fields are read directly by JAXB, so getter defaults never reach the XML. Changing this UID
  // breaks Java deserialization of earlier instances.
  private static final long serialVersionUID = 1L;

  // Both lists are repeated child elements. All member elements are written first, then all
  // containsExpression elements, as propOrder sets.
  protected List<Member> member;
  protected List<String> containsExpression;
  @XmlAttribute
  protected BigInteger ordinal;
  @XmlAttribute
  protected PredicateOperatorEnum operatorEnum;
  @XmlAttribute
  protected String preset;
  @XmlAttribute
  protected String parameterName;
  @XmlAttribute
  protected Integer count;

  /**
   * Gets the value of the member property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present inside
   * the JAXB object. This is why there is not a <CODE>set</CODE> method for the member
   * property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getMember().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link Member }
   * 
   * 
   */
  public List<Member> getMember() {
    // The list is created lazily, so it is never null and is live. An empty list marshals to no
    // member elements.
    if (member == null) {
      member = new ArrayList<Member>();
    }
    return this.member;
  }

  /**
   * Gets the value of the containsExpression property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present inside
   * the JAXB object. This is why there is not a <CODE>set</CODE> method for the containsExpression
   * property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getContainsExpression().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getContainsExpression() {
    if (containsExpression == null) {
      // Each String in the list becomes one containsExpression element, in list order.
      containsExpression = new ArrayList<String>();
    }
    return this.containsExpression;
  }

  /**
   * Gets the value of the ordinal property.
   * 
   * @return possible object is {@link BigInteger }
   * 
   */
  public BigInteger getOrdinal() {
    // ordinal has no default and may be null.
    return ordinal;
  }

  /**
   * Sets the value of the ordinal property.
   * 
   * @param ordinal
   *          allowed object is {@link BigInteger }
   * 
   */
  public void setOrdinal(BigInteger ordinal) {
    this.ordinal = ordinal;
  }

  /**
   * Gets the value of the operatorEnum property.
   * 
   * @return possible object is {@link PredicateOperatorEnum }
   * 
   */
  public PredicateOperatorEnum getOperatorEnum() {
    // A missing operatorEnum reads as EQUAL.
    return operatorEnum == null ? PredicateOperatorEnum.EQUAL : operatorEnum;
  }

  /**
   * Sets the value of the operatorEnum property.
   * 
   * @param operatorEnum
   *          allowed object is {@link PredicateOperatorEnum }
   * 
   */
  public void setOperatorEnum(PredicateOperatorEnum operatorEnum) {
    this.operatorEnum = operatorEnum;
  }

  /**
   * Gets the value of the preset property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getPreset() {
    return preset;
  }

  /**
   * Sets the value of the preset property.
   * 
   * @param preset
   *          allowed object is {@link String }
   * 
   */
  public void setPreset(String preset) {
    this.preset = preset;
  }

  /**
   * Gets the value of the parameterName property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getParameterName() {
    return parameterName;
  }

  /**
   * Sets the value of the parameterName property.
   * 
   * @param parameterName
   *          allowed object is {@link String }
   * 
   */
  public void setParameterName(String parameterName) {
    this.parameterName = parameterName;
  }

  /**
   * Gets the value of the count property.
   * 
   * @return possible object is {@link Integer }
   * 
   */
  public Integer getCount() {
    // Unlike the int getters in ChartOptions, count is returned boxed and may be null. Unboxing it
    // without a check throws NullPointerException.
    return count;
  }

  /**
   * Sets the value of the count property.
   * 
   * @param count
   *          allowed object is {@link Integer }
   * 
   */
  public void setCount(Integer count) {
    this.count = count;
  }

}
