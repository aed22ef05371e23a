package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ChartOptions complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="ChartOptions">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="chartType" type="{www.calrodor.com}ChartTypeEnum" />
 *       &lt;attribute name="showMultiChart" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="legendPosition" type="{www.calrodor.com}ChartLegendPositionEnum" />
 *       &lt;attribute name="showLegend" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="autoRange" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="valueAxisLowerLimit" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       &lt;attribute name="valueAxisUpperLimit" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       &lt;attribute name="displayUnits" type="{www.calrodor.com}ChartDisplayUnits" />
 *       &lt;attribute name="lineWidth" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="lineShape" type="{www.calrodor.com}LineShapeEnum" />
 *       &lt;attribute name="maxValues" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="backgroundColor" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="labelColor" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="labelSize" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="backgroundFill" type="{www.calrodor.com}BackgroundFillEnum" />
 *       &lt;attribute name="maxChartsPerRow" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="backgroundColorEnd" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="labelStyle" type="{www.calrodor.com}FontStyleEnum" />
 *       &lt;attribute name="legendBackgroundColor" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="legendSize" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="legendColor" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="legendStyle" type="{www.calrodor.com}FontStyleEnum" />
 *       &lt;attribute name="labelFontFamily" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="legendFontFamily" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChartOptions")
public class ChartOptions implements Serializable
{
  /**
   * Every option is an XML attribute read by field. A null field is omitted on marshal, and each
   * getter substitutes its own default. So a document with no attributes reads as: legend shown on
   * the RIGHT, auto range on, line width 2, at most 100 values, white background, and black labels
   * at size 12. Changing this UID breaks Java deserialization of earlier instances.
   */
  private static final long serialVersionUID = 1L;
  
  @XmlAttribute
  protected ChartTypeEnum chartType;
  @XmlAttribute
  protected Boolean showMultiChart;
  @XmlAttribute
  protected ChartLegendPositionEnum legendPosition;
  @XmlAttribute
  protected Boolean showLegend;
  @XmlAttribute
  protected Boolean autoRange;
  /**
   * The axis limits have no default and may come back null, so callers must handle that.
   */
  @XmlAttribute
  protected Double valueAxisLowerLimit;
  @XmlAttribute
  protected Double valueAxisUpperLimit;
  @XmlAttribute
  protected ChartDisplayUnits displayUnits;
  /**
   * lineWidth and maxValues are xs:integer, hence BigInteger. labelSize, maxChartsPerRow and
   * legendSize are xs:int, hence Integer unboxed by their getters.
   */
  @XmlAttribute
  protected BigInteger lineWidth;
  @XmlAttribute
  protected LineShapeEnum lineShape;
  @XmlAttribute
  protected BigInteger maxValues;
  @XmlAttribute
  protected String backgroundColor;
  @XmlAttribute
  protected String labelColor;
  @XmlAttribute
  protected Integer labelSize;
  @XmlAttribute
  protected BackgroundFillEnum backgroundFill;
  @XmlAttribute
  protected Integer maxChartsPerRow;
  @XmlAttribute
  protected String backgroundColorEnd;
  @XmlAttribute
  protected FontStyleEnum labelStyle;
  @XmlAttribute
  protected String legendBackgroundColor;
  @XmlAttribute
  protected Integer legendSize;
  @XmlAttribute
  protected String legendColor;
  @XmlAttribute
  protected FontStyleEnum legendStyle;
  @XmlAttribute
  protected String labelFontFamily;
  @XmlAttribute
  protected String legendFontFamily;

  /**
   * Gets the value of the chartType property.
   * 
   * @return possible object is {@link ChartTypeEnum }
   * 
   */
  public ChartTypeEnum getChartType() {
    // chartType has no default, so a missing attribute stays null.
    return chartType;
  }

  /**
   * Sets the value of the chartType property.
   * 
   * @param chartType
   *          allowed object is {@link ChartTypeEnum }
   * 
   */
  public void setChartType(ChartTypeEnum chartType) {
    // Passing null to any setter in this class drops the attribute from marshalled output and
    // returns the getter to its default.
    this.chartType = chartType;
  }

  /**
   * Gets the value of the showMultiChart property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isShowMultiChart() {
    // A missing value reads as false, so multiple charts apply only when the attribute is
    // explicitly true.
    return showMultiChart == null ? false : showMultiChart;
  }

  /**
   * Sets the value of the showMultiChart property.
   * 
   * @param showMultiChart
   *          allowed object is {@link Boolean }
   * 
   */
  public void setShowMultiChart(Boolean showMultiChart) {
    this.showMultiChart = showMultiChart;
  }

  /**
   * Gets the value of the legendPosition property.
   * 
   * @return possible object is {@link ChartLegendPositionEnum }
   * 
   */
  public ChartLegendPositionEnum getLegendPosition() {
    // A missing legendPosition reads as RIGHT.
    return legendPosition == null ? ChartLegendPositionEnum.RIGHT : legendPosition;
  }

  /**
   * Sets the value of the legendPosition property.
   * 
   * @param legendPosition
   *          allowed object is {@link ChartLegendPositionEnum }
   * 
   */
  public void setLegendPosition(ChartLegendPositionEnum legendPosition) {
    this.legendPosition = legendPosition;
  }

  /**
   * Gets the value of the showLegend property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isShowLegend() {
    // A missing showLegend reads as true, so only an explicit false turns it off.
    return showLegend == null ? true : showLegend;
  }

  /**
   * Sets the value of the showLegend property.
   * 
   * @param showLegend
   *          allowed object is {@link Boolean }
   * 
   */
  public void setShowLegend(Boolean showLegend) {
    this.showLegend = showLegend;
  }

  /**
   * Gets the value of the autoRange property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public boolean isAutoRange() {
    // A missing autoRange reads as true.
    return autoRange == null ? true : autoRange;
  }

  /**
   * Sets the value of the autoRange property.
   * 
   * @param autoRange
   *          allowed object is {@link Boolean }
   * 
   */
  public void setAutoRange(Boolean autoRange) {
    this.autoRange = autoRange;
  }

  /**
   * Gets the value of the valueAxisLowerLimit property.
   * 
   * @return possible object is {@link Double }
   * 
   */
  public Double getValueAxisLowerLimit() {
    return valueAxisLowerLimit;
  }

  /**
   * Sets the value of the valueAxisLowerLimit property.
   * 
   * @param valueAxisLowerLimit
   *          allowed object is {@link Double }
   * 
   */
  public void setValueAxisLowerLimit(Double valueAxisLowerLimit) {
    this.valueAxisLowerLimit = valueAxisLowerLimit;
  }

  /**
   * Gets the value of the valueAxisUpperLimit property.
   * 
   * @return possible object is {@link Double }
   * 
   */
  public Double getValueAxisUpperLimit() {
    return valueAxisUpperLimit;
  }

  /**
   * Sets the value of the valueAxisUpperLimit property.
   * 
   * @param valueAxisUpperLimit
   *          allowed object is {@link Double }
   * 
   */
  public void setValueAxisUpperLimit(Double valueAxisUpperLimit) {
    this.valueAxisUpperLimit = valueAxisUpperLimit;
  }

  /**
   * Gets the value of the displayUnits property.
   * 
   * @return possible object is {@link ChartDisplayUnits }
   * 
   */
  public ChartDisplayUnits getDisplayUnits() {
    // A missing displayUnits reads as UNITS_0.
    return displayUnits == null ? ChartDisplayUnits.UNITS_0 : displayUnits;
  }

  /**
   * Sets the value of the displayUnits property.
   * 
   * @param displayUnits
   *          allowed object is {@link ChartDisplayUnits }
   * 
   */
  public void setDisplayUnits(ChartDisplayUnits displayUnits) {
    this.displayUnits = displayUnits;
  }

  /**
   * Gets the value of the lineWidth property.
   * 
   * @return possible object is {@link BigInteger }
   * 
   */
  public BigInteger getLineWidth() {
    // A missing lineWidth yields a new BigInteger of 2 on every call, so compare results with
    // equals, not ==.
    return lineWidth == null ? new BigInteger( "2" ) : lineWidth;
  }

  /**
   * Sets the value of the lineWidth property.
   * 
   * @param lineWidth
   *          allowed object is {@link BigInteger }
   * 
   */
  public void setLineWidth(BigInteger lineWidth) {
    this.lineWidth = lineWidth;
  }

  /**
   * Gets the value of the lineShape property.
   * 
   * @return possible object is {@link LineShapeEnum }
   * 
   */
  public LineShapeEnum getLineShape() {
    // A missing lineShape reads as CIRCLE, not NONE.
    return lineShape == null ? LineShapeEnum.CIRCLE : lineShape;
  }

  /**
   * Sets the value of the lineShape property.
   * 
   * @param lineShape
   *          allowed object is {@link LineShapeEnum }
   * 
   */
  public void setLineShape(LineShapeEnum lineShape) {
    this.lineShape = lineShape;
  }

  /**
   * Gets the value of the maxValues property.
   * 
   * @return possible object is {@link BigInteger }
   * 
   */
  public BigInteger getMaxValues() {
    // A missing maxValues reads as 100, built fresh on each call like lineWidth.
    return maxValues == null ? new BigInteger( "100" ) : maxValues;
  }

  /**
   * Sets the value of the maxValues property.
   * 
   * @param maxValues
   *          allowed object is {@link BigInteger }
   * 
   */
  public void setMaxValues(BigInteger maxValues) {
    this.maxValues = maxValues;
  }

  /**
   * Gets the value of the backgroundColor property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getBackgroundColor() {
    // Colors are kept as plain strings with no format check. A missing value reads as "#ffffff".
    return backgroundColor == null ? "#ffffff" : backgroundColor;
  }

  /**
   * Sets the value of the backgroundColor property.
   * 
   * @param backgroundColor
   *          allowed object is {@link String }
   * 
   */
  public void setBackgroundColor(String backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  /**
   * Gets the value of the labelColor property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getLabelColor() {
    // A missing labelColor reads as "#000000".
    return labelColor == null ? "#000000" : labelColor;
  }

  /**
   * Sets the value of the labelColor property.
   * 
   * @param labelColor
   *          allowed object is {@link String }
   * 
   */
  public void setLabelColor(String labelColor) {
    this.labelColor = labelColor;
  }

  /**
   * Gets the value of the labelSize property.
   * 
   * @return possible object is {@link Integer }
   * 
   */
  public int getLabelSize() {
    // The int return unboxes only after the null check, so a missing labelSize gives 12 instead of
    // throwing.
    return labelSize == null ? 12 : labelSize;
  }

  /**
   * Sets the value of the labelSize property.
   * 
   * @param labelSize
   *          allowed object is {@link Integer }
   * 
   */
  public void setLabelSize(Integer labelSize) {
    this.labelSize = labelSize;
  }

  /**
   * Gets the value of the backgroundFill property.
   * 
   * @return possible object is {@link BackgroundFillEnum }
   * 
   */
  public BackgroundFillEnum getBackgroundFill() {
    // A missing backgroundFill reads as NONE.
    return backgroundFill == null ? BackgroundFillEnum.NONE : backgroundFill;
  }

  /**
   * Sets the value of the backgroundFill property.
   * 
   * @param backgroundFill
   *          allowed object is {@link BackgroundFillEnum }
   * 
   */
  public void setBackgroundFill(BackgroundFillEnum backgroundFill) {
    this.backgroundFill = backgroundFill;
  }

  /**
   * Gets the value of the maxChartsPerRow property.
   * 
   * @return possible object is {@link Integer }
   * 
   */
  public int getMaxChartsPerRow() {
    // A missing maxChartsPerRow reads as 3.
    return maxChartsPerRow == null ? 3 : maxChartsPerRow;
  }

  /**
   * Sets the value of the maxChartsPerRow property.
   * 
   * @param maxChartsPerRow
   *          allowed object is {@link Integer }
   * 
   */
  public void setMaxChartsPerRow(Integer maxChartsPerRow) {
    this.maxChartsPerRow = maxChartsPerRow;
  }

  /**
   * Gets the value of the backgroundColorEnd property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getBackgroundColorEnd() {
    // A missing backgroundColorEnd reads as "#ffffff", the same default as backgroundColor.
    return backgroundColorEnd == null ? "#ffffff" : backgroundColorEnd;
  }

  /**
   * Sets the value of the backgroundColorEnd property.
   * 
   * @param backgroundColorEnd
   *          allowed object is {@link String }
   * 
   */
  public void setBackgroundColorEnd(String backgroundColorEnd) {
    this.backgroundColorEnd = backgroundColorEnd;
  }

  /**
   * Gets the value of the labelStyle property.
   * 
   * @return possible object is {@link FontStyleEnum }
   * 
   */
  public FontStyleEnum getLabelStyle() {
    // A missing labelStyle reads as PLAIN.
    return labelStyle == null ? FontStyleEnum.PLAIN : labelStyle;
  }

  /**
   * Sets the value of the labelStyle property.
   * 
   * @param labelStyle
   *          allowed object is {@link FontStyleEnum }
   * 
   */
  public void setLabelStyle(FontStyleEnum labelStyle) {
    this.labelStyle = labelStyle;
  }

  /**
   * Gets the value of the legendBackgroundColor property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getLegendBackgroundColor() {
    // A missing legendBackgroundColor reads as "#ffffff".
    return legendBackgroundColor == null ? "#ffffff" : legendBackgroundColor;
  }

  /**
   * Sets the value of the legendBackgroundColor property.
   * 
   * @param legendBackgroundColor
   *          allowed object is {@link String }
   * 
   */
  public void setLegendBackgroundColor(String legendBackgroundColor) {
    this.legendBackgroundColor = legendBackgroundColor;
  }

  /**
   * Gets the value of the legendSize property.
   * 
   * @return possible object is {@link Integer }
   * 
   */
  public int getLegendSize() {
    // A missing legendSize reads as 12, matching labelSize.
    return legendSize == null ? 12 : legendSize;
  }

  /**
   * Sets the value of the legendSize property.
   * 
   * @param legendSize
   *          allowed object is {@link Integer }
   * 
   */
  public void setLegendSize(Integer legendSize) {
    this.legendSize = legendSize;
  }

  /**
   * Gets the value of the legendColor property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getLegendColor() {
    // A missing legendColor reads as "#000000".
    return legendColor == null ? "#000000" : legendColor;
  }

  /**
   * Sets the value of the legendColor property.
   * 
   * @param legendColor
   *          allowed object is {@link String }
   * 
   */
  public void setLegendColor(String legendColor) {
    this.legendColor = legendColor;
  }

  /**
   * Gets the value of the legendStyle property.
   * 
   * @return possible object is {@link FontStyleEnum }
   * 
   */
  public FontStyleEnum getLegendStyle() {
    // A missing legendStyle reads as PLAIN.
    return legendStyle == null ? FontStyleEnum.PLAIN : legendStyle;
  }

  /**
   * Sets the value of the legendStyle property.
   * 
   * @param legendStyle
   *          allowed object is {@link FontStyleEnum }
   * 
   */
  public void setLegendStyle(FontStyleEnum legendStyle) {
    this.legendStyle = legendStyle;
  }

  /**
   * Gets the value of the labelFontFamily property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getLabelFontFamily() {
    // A missing labelFontFamily reads as the literal string "Default", never null.
    return labelFontFamily == null ? "Default" : labelFontFamily;
  }

  /**
   * Sets the value of the labelFontFamily property.
   * 
   * @param labelFontFamily
   *          allowed object is {@link String }
   * 
   */
  public void setLabelFontFamily(String labelFontFamily) {
    this.labelFontFamily = labelFontFamily;
  }

  /**
   * Gets the value of the legendFontFamily property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getLegendFontFamily() {
    // A missing legendFontFamily also reads as the literal string "Default".
    return legendFontFamily == null ? "Default" : legendFontFamily;
  }

  /**
   * Sets the value of the legendFontFamily property.
   * 
   * @param legendFontFamily
   *          allowed object is {@link String }
   * 
   */
  public void setLegendFontFamily(String legendFontFamily) {
    this.legendFontFamily = legendFontFamily;
  }
}
