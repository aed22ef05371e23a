package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReportRecord complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ReportRecord">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}commonStorageAttributes"/>
 *         &lt;element ref="{}report"/>
 *         &lt;element ref="{}uiAttributes" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReportRecord", propOrder = {
    "commonStorageAttributes",
    "report",
    "uiAttributes"
})
public class ReportRecord implements Serializable {

	// The serialization id is fixed; changing it breaks reading previously serialized records.
	private static final long serialVersionUID = 1L;
	// required only marks the element as mandatory in the schema. Without schema validation,
	// unmarshalling a record that lacks it leaves the field null, so callers should not assume it
	// is set.
	@XmlElement(required = true)
    protected CommonStorageAttributes commonStorageAttributes;
    @XmlElement(required = true)
    protected Report report;
    // The list has no setter. It stays null until first read through the getter, which is the only
    // way to add items.
    protected List<UIAttributes> uiAttributes;

    /**
     * Gets the value of the commonStorageAttributes property.
     * 
     * @return
     *     possible object is
     *     {@link CommonStorageAttributes }
     *     
     */
    public CommonStorageAttributes getCommonStorageAttributes() {
        return commonStorageAttributes;
    }

    /**
     * Sets the value of the commonStorageAttributes property.
     * 
     * @param value
     *     allowed object is
     *     {@link CommonStorageAttributes }
     *     
     */
    public void setCommonStorageAttributes(CommonStorageAttributes value) {
        this.commonStorageAttributes = value;
    }

    /**
     * Gets the value of the report property.
     * 
     * @return
     *     possible object is
     *     {@link Report }
     *     
     */
    public Report getReport() {
        return report;
    }

    /**
     * Sets the value of the report property.
     * 
     * @param value
     *     allowed object is
     *     {@link Report }
     *     
     */
    public void setReport(Report value) {
        this.report = value;
    }

    /**
     * Gets the value of the uiAttributes property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the uiAttributes property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUiAttributes().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UIAttributes }
     * 
     * 
     */
    public List<UIAttributes> getUiAttributes() {
        // Created on first call, so this getter never returns null. The returned list is the live
        // field, not a copy. An empty list writes no uiAttributes elements.
        if (uiAttributes == null) {
            uiAttributes = new ArrayList<UIAttributes>();
        }
        return this.uiAttributes;
    }

}
