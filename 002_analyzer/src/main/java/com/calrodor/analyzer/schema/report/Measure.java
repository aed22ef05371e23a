package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Measure complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="Measure">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="displayLabels" type="{www.calrodor.com}DisplayLabels"/>
 *         &lt;element name="displayFormat" type="{www.calrodor.com}DisplayFormat"/>
 *         &lt;element name="summaryFacet" type="{www.calrodor.com}SummaryFacet"/>
 *         &lt;element name="trendFacet" type="{www.calrodor.com}TrendFacet"/>
 *         &lt;element name="expression" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="numberFormat" type="{www.calrodor.com}NumberFormat"/>
 *       &lt;/sequence>
 *       &lt;attribute name="formula" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="showSum" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="showAggregate" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="showAverage" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="showCount" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="showMax" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="showMin" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="hideInChart" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="measureTypeEnum" type="{www.calrodor.com}MeasureTypeEnum" />
 *       &lt;attribute name="sortOrderEnum" type="{www.calrodor.com}SortOrderEnum" />
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="calculateSubtotalsUsingFormula" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="solveOrder" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Measure", propOrder = {
    "displayLabels",
    "displayFormat",
    "summaryFacet",
    "trendFacet",
    "expression",
    "numberFormat"
})
public class Measure implements Serializable
{
  // Access is by field, so JAXB bypasses the getters: their defaults never reach the XML, and a
  // null field is left out on marshal. Changing this UID breaks Java deserialization of earlier
  // instances.
  private static final long serialVersionUID = 1L;

  // These are child elements, written in propOrder order. Keep that list, these fields and the
  // schema sequence in step.
  protected DisplayLabels displayLabels;
  protected DisplayFormat displayFormat;
  protected SummaryFacet summaryFacet;
  protected TrendFacet trendFacet;
  // expression is a child element while formula below is an attribute. Both are plain strings with
  // no default.
  protected String expression;
  protected NumberFormat numberFormat;
  // Attribute fields follow. A null value means the attribute was absent.
  @XmlAttribute
  protected String formula;
  @XmlAttribute
  protected Boolean showSum;
  @XmlAttribute
  protected Boolean showAggregate;
  @XmlAttribute
  protected Boolean showAverage;
  @XmlAttribute
  protected Boolean showCount;
  @XmlAttribute
  protected Boolean showMax;
  @XmlAttribute
  protected Boolean showMin;
  @XmlAttribute
  protected Boolean hideInChart;
  @XmlAttribute
  protected MeasureTypeEnum measureTypeEnum;
  @XmlAttribute
  protected SortOrderEnum sortOrderEnum;
  @XmlAttribute
  protected String id;
  @XmlAttribute
  protected Boolean calculateSubtotalsUsingFormula;
  @XmlAttribute
  protected BigInteger solveOrder;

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
   * Gets the value of the summaryFacet property.
   * 
   * @return possible object is {@link SummaryFacet }
   * 
   */
  public SummaryFacet getSummaryFacet() {
    return summaryFacet;
  }

  /**
   * Sets the value of the summaryFacet property.
   * 
   * @param summaryFacet
   *          allowed object is {@link SummaryFacet }
   * 
   */
  public void setSummaryFacet(SummaryFacet summaryFacet) {
    this.summaryFacet = summaryFacet;
  }

  /**
   * Gets the value of the trendFacet property.
   * 
   * @return possible object is {@link TrendFacet }
   * 
   */
  public TrendFacet getTrendFacet() {
    return trendFacet;
  }

  /**
   * Sets the value of the trendFacet property.
   * 
   * @param trendFacet
   *          allowed object is {@link TrendFacet }
   * 
   */
  public void setTrendFacet(TrendFacet trendFacet) {
    this.trendFacet = trendFacet;
  }

  /**
   * Gets the value of the expression property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getExpression() {
    return expression;
  }

  /**
   * Sets the value of the expression property.
   * 
   * @param expression
   *          allowed object is {@link String }
   * 
   */
  public void setExpression(String expression) {
    this.expression = expression;
  }

  /**
   * Gets the value of the numberFormat property.
   * 
   * @return possible object is {@link NumberFormat }
   * 
   */
  public NumberFormat getNumberFormat() {
    return numberFormat;
  }

  /**
   * Sets the value of the numberFormat property.
   * 
   * @param numberFormat
   *          allowed object is {@link NumberFormat }
   * 
   */
  public void setNumberFormat(NumberFormat numberFormat) {
    this.numberFormat = numberFormat;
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
   * Gets the value of the showSum property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isShowSum() {
    // A missing showSum reads as false.
    return showSum == null ? false : showSum;
  }

  /**
   * Sets the value of the showSum property.
   * 
   * @param showSum
   *          allowed object is {@link Boolean }
   * 
   */
  public void setShowSum(Boolean showSum) {
    // Passing null to any setter clears the field. For the flag and enum fields, that brings back
    // the getter default.
    this.showSum = showSum;
  }

  /**
   * Gets the value of the showAggregate property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isShowAggregate() {
    // showAggregate is the only summary flag that reads as true when missing. showSum,
    // showAverage, showCount, showMax and showMin all read as false.
    return showAggregate == null ? true : showAggregate;
  }

  /**
   * Sets the value of the showAggregate property.
   * 
   * @param showAggregate
   *          allowed object is {@link Boolean }
   * 
   */
  public void setShowAggregate(Boolean showAggregate) {
    this.showAggregate = showAggregate;
  }

  /**
   * Gets the value of the showAverage property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isShowAverage() {
    // A missing showAverage reads as false.
    return showAverage == null ? false : showAverage;
  }

  /**
   * Sets the value of the showAverage property.
   * 
   * @param showAverage
   *          allowed object is {@link Boolean }
   * 
   */
  public void setShowAverage(Boolean showAverage) {
    this.showAverage = showAverage;
  }

  /**
   * Gets the value of the showCount property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isShowCount() {
    // A missing showCount reads as false.
    return showCount == null ? false : showCount;
  }

  /**
   * Sets the value of the showCount property.
   * 
   * @param showCount
   *          allowed object is {@link Boolean }
   * 
   */
  public void setShowCount(Boolean showCount) {
    this.showCount = showCount;
  }

  /**
   * Gets the value of the showMax property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isShowMax() {
    // A missing showMax reads as false.
    return showMax == null ? false : showMax;
  }

  /**
   * Sets the value of the showMax property.
   * 
   * @param showMax
   *          allowed object is {@link Boolean }
   * 
   */
  public void setShowMax(Boolean showMax) {
    this.showMax = showMax;
  }

  /**
   * Gets the value of the showMin property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isShowMin() {
    // A missing showMin reads as false.
    return showMin == null ? false : showMin;
  }

  /**
   * Sets the value of the showMin property.
   * 
   * @param showMin
   *          allowed object is {@link Boolean }
   * 
   */
  public void setShowMin(Boolean showMin) {
    this.showMin = showMin;
  }

  /**
   * Gets the value of the hideInChart property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isHideInChart() {
    // A missing hideInChart reads as false, so the flag is off unless set to true.
    return hideInChart == null ? false : hideInChart;
  }

  /**
   * Sets the value of the hideInChart property.
   * 
   * @param hideInChart
   *          allowed object is {@link Boolean }
   * 
   */
  public void setHideInChart(Boolean hideInChart) {
    this.hideInChart = hideInChart;
  }

  /**
   * Gets the value of the measureTypeEnum property.
   * 
   * @return possible object is {@link MeasureTypeEnum }
   * 
   */
  public MeasureTypeEnum getMeasureTypeEnum() {
    // A missing measureTypeEnum reads as VALUE.
    return measureTypeEnum == null ? MeasureTypeEnum.VALUE : measureTypeEnum;
  }

  /**
   * Sets the value of the measureTypeEnum property.
   * 
   * @param measureTypeEnum
   *          allowed object is {@link MeasureTypeEnum }
   * 
   */
  public void setMeasureTypeEnum(MeasureTypeEnum measureTypeEnum) {
    this.measureTypeEnum = measureTypeEnum;
  }

  /**
   * Gets the value of the sortOrderEnum property.
   * 
   * @return possible object is {@link SortOrderEnum }
   * 
   */
  public SortOrderEnum getSortOrderEnum() {
    // A missing sortOrderEnum reads as NONE here, whereas Attribute reads it as ASC.
    return sortOrderEnum == null ? SortOrderEnum.NONE : sortOrderEnum;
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

  /**
   * Gets the value of the id property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getId() {
    // id has no default and may be null.
    return id;
  }

  /**
   * Sets the value of the id property.
   * 
   * @param id
   *          allowed object is {@link String }
   * 
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * Gets the value of the calculateSubtotalsUsingFormula property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isCalculateSubtotalsUsingFormula() {
    // A missing calculateSubtotalsUsingFormula reads as false.
    return calculateSubtotalsUsingFormula == null ? false : calculateSubtotalsUsingFormula;
  }

  /**
   * Sets the value of the calculateSubtotalsUsingFormula property.
   * 
   * @param calculateSubtotalsUsingFormula
   *          allowed object is {@link Boolean }
   * 
   */
  public void setCalculateSubtotalsUsingFormula(Boolean calculateSubtotalsUsingFormula) {
    this.calculateSubtotalsUsingFormula = calculateSubtotalsUsingFormula;
  }

  /**
   * Gets the value of the solveOrder property.
   * 
   * @return possible object is {@link BigInteger }
   * 
   */
  public BigInteger getSolveOrder() {
    // solveOrder has no default. Null is returned as is, so callers must check it before comparing
    // or doing arithmetic.
    return solveOrder;
  }

  /**
   * Sets the value of the solveOrder property.
   * 
   * @param solveOrder
   *          allowed object is {@link BigInteger }
   * 
   */
  public void setSolveOrder(BigInteger solveOrder) {
    this.solveOrder = solveOrder;
  }
}
