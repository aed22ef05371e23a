package com.calrodor.analyzer.schema.report;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SummaryFacet complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SummaryFacet">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="summaryAcrossEnum" type="{}SummaryAcrossEnum" />
 *       &lt;attribute name="useNonVisualTotals" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="breakAttributeFormula" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SummaryFacet")
public class SummaryFacet implements Serializable {

	/**
	 * The serialization id is fixed; changing it breaks reading previously serialized facets.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * No default: getSummaryAcrossEnum returns null when the attribute is absent.
	 */
	@XmlAttribute(name = "summaryAcrossEnum")
    protected SummaryAcrossEnum summaryAcrossEnum;
    /**
     * The wrapper keeps an absent attribute (null) apart from an explicit false. This field is
     * independent of the Report attribute of the same name.
     */
    @XmlAttribute(name = "useNonVisualTotals")
    protected Boolean useNonVisualTotals;
    /**
     * An optional formula string with no default; null when absent.
     */
    @XmlAttribute(name = "breakAttributeFormula")
    protected String breakAttributeFormula;

    /**
     * Gets the value of the summaryAcrossEnum property.
     * 
     * @return
     *     possible object is
     *     {@link SummaryAcrossEnum }
     *     
     */
    public SummaryAcrossEnum getSummaryAcrossEnum() {
        return summaryAcrossEnum;
    }

    /**
     * Sets the value of the summaryAcrossEnum property.
     * 
     * @param value
     *     allowed object is
     *     {@link SummaryAcrossEnum }
     *     
     */
    public void setSummaryAcrossEnum(SummaryAcrossEnum value) {
        this.summaryAcrossEnum = value;
    }

    /**
     * Gets the value of the useNonVisualTotals property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isUseNonVisualTotals() {
        // Null maps to false, the schema default. The primitive return cannot show whether the
        // attribute was present.
        if (useNonVisualTotals == null) {
            return false;
        } else {
            return useNonVisualTotals;
        }
    }

    /**
     * Sets the value of the useNonVisualTotals property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setUseNonVisualTotals(Boolean value) {
        this.useNonVisualTotals = value;
    }

    /**
     * Gets the value of the breakAttributeFormula property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBreakAttributeFormula() {
        return breakAttributeFormula;
    }

    /**
     * Sets the value of the breakAttributeFormula property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBreakAttributeFormula(String value) {
        this.breakAttributeFormula = value;
    }

}
