package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TrendFacet complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TrendFacet">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="trendTypeEnum" type="{}TrendTypeEnum" />
 *       &lt;attribute name="trendDirectionEnum" type="{}TrendDirectionEnum" />
 *       &lt;attribute name="amount" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="trendAttributeFormula" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrendFacet")
public class TrendFacet implements Serializable {

	/**
	 * The serialization id is fixed; changing it breaks reading previously serialized facets.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * All four attributes are optional and have no schema default. Each getter returns null when
	 * its attribute is absent, so callers must check before use.
	 */
	@XmlAttribute(name = "trendTypeEnum")
    protected TrendTypeEnum trendTypeEnum;
    @XmlAttribute(name = "trendDirectionEnum")
    protected TrendDirectionEnum trendDirectionEnum;
    /**
     * xs:integer is unbounded, hence BigInteger. The schema type does not exclude zero or negative
     * amounts, and nothing here checks the range.
     */
    @XmlAttribute(name = "amount")
    protected BigInteger amount;
    @XmlAttribute(name = "trendAttributeFormula")
    protected String trendAttributeFormula;

    /**
     * Gets the value of the trendTypeEnum property.
     * 
     * @return
     *     possible object is
     *     {@link TrendTypeEnum }
     *     
     */
    public TrendTypeEnum getTrendTypeEnum() {
        // Null when absent; no trend type is assumed.
        return trendTypeEnum;
    }

    /**
     * Sets the value of the trendTypeEnum property.
     * 
     * @param value
     *     allowed object is
     *     {@link TrendTypeEnum }
     *     
     */
    public void setTrendTypeEnum(TrendTypeEnum value) {
        this.trendTypeEnum = value;
    }

    /**
     * Gets the value of the trendDirectionEnum property.
     * 
     * @return
     *     possible object is
     *     {@link TrendDirectionEnum }
     *     
     */
    public TrendDirectionEnum getTrendDirectionEnum() {
        // Null when absent; neither LAG nor LEAD is assumed.
        return trendDirectionEnum;
    }

    /**
     * Sets the value of the trendDirectionEnum property.
     * 
     * @param value
     *     allowed object is
     *     {@link TrendDirectionEnum }
     *     
     */
    public void setTrendDirectionEnum(TrendDirectionEnum value) {
        this.trendDirectionEnum = value;
    }

    /**
     * Gets the value of the amount property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getAmount() {
        // Null when absent. intValue on a value beyond the int range keeps only the low 32 bits.
        return amount;
    }

    /**
     * Sets the value of the amount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setAmount(BigInteger value) {
        this.amount = value;
    }

    /**
     * Gets the value of the trendAttributeFormula property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTrendAttributeFormula() {
        return trendAttributeFormula;
    }

    /**
     * Sets the value of the trendAttributeFormula property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTrendAttributeFormula(String value) {
        this.trendAttributeFormula = value;
    }

}
