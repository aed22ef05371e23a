package com.calrodor.analyzer.schema.report;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Plain holder for one filter condition. No accessor supplies a default, so every field can be
 * null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Condition")
public class Condition implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	 @XmlAttribute(name = "formula")
	 protected String formula;
	 /**
	  * Nothing here ties the operator to how many of op1 and op2 are set. Both operands are
	  * independent and optional.
	  */
	 @XmlAttribute(name = "operator")
	 protected FilterOperatorEnum operator;
	 /**
	  * Boxed Double, so an absent operand stays null. Unboxing it without a check throws
	  * NullPointerException.
	  */
	 @XmlAttribute(name = "op1")
	 protected Double op1;
	 @XmlAttribute(name = "op2")
	 protected Double op2;
	 
	 /**
     * Gets the value of the formula property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFormula() {
        return formula;
    }

    /**
     * Sets the value of the formula property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFormula(String value) {
        this.formula = value;
    }

    /**
     * Gets the value of the operator property.
     * 
     * @return
     *     possible object is
     *     {@link FilterOperatorEnum }
     *     
     */
    public FilterOperatorEnum getOperator() {
        return operator;
    }

    /**
     * Sets the value of the operator property.
     * 
     * @param value
     *     allowed object is
     *     {@link FilterOperatorEnum }
     *     
     */
    public void setOperator(FilterOperatorEnum value) {
        this.operator = value;
    }

    /**
     * Gets the value of the op1 property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getOp1() {
        return op1;
    }

    /**
     * Sets the value of the op1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setOp1(Double value) {
        this.op1 = value;
    }

    /**
     * Gets the value of the op2 property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getOp2() {
        return op2;
    }

    /**
     * Sets the value of the op2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setOp2(Double value) {
        this.op2 = value;
    }

}
