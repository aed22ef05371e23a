package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicTimeSelection")
public class DynamicTimeSelection implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * ago and ahead are arbitrary-precision and nullable. No sign or range check is made, and the
	 * getters return null when an attribute is absent.
	 */
	@XmlAttribute(name = "ago")
	 protected BigInteger ago;
	 @XmlAttribute(name = "ahead")
	 protected BigInteger ahead;
	
	 /**
    * Gets the value of the ago property.
    * 
    * @return
    *     possible object is
    *     {@link BigInteger }
    *     
    */
	public BigInteger getAgo() {
		return ago;
	}

   /**
    * Sets the value of the ago property.
    * 
    * @param value
    *     allowed object is
    *     {@link BigInteger }
    *     
    */
	public void setAgo(BigInteger ago) {
		this.ago = ago;
	}

	/**
    * Gets the value of the ahead property.
    * 
    * @return
    *     possible object is
    *     {@link BigInteger }
    *     
    */
	public BigInteger getAhead() {
		return ahead;
	}

	/**
    * Sets the value of the ahead property.
    * 
    * @param value
    *     allowed object is
    *     {@link BigInteger }
    *     
    */
	public void setAhead(BigInteger ahead) {
		this.ahead = ahead;
	}

}
