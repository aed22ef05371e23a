package com.calrodor.analyzer.schema.report;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the two fields directly as child elements in propOrder order. A null width set is
 * left out of the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UIAttributes", propOrder = {
	"rowFieldWidths",
	"columnDataFieldWidths"
})
public class UIAttributes implements Serializable {

    // Fixed serial version. Java serialization also fails if either field holds a value whose
    // class is not serializable.
    private final static long serialVersionUID = 1;
	
	protected LabelWidths rowFieldWidths;
    protected LabelWidths columnDataFieldWidths;

    /**
     * Gets the value of the rowFieldWidths property.
     * 
     * @return
     *     possible object is
     *     {@link LabelWidths }
     *     
     */
    public LabelWidths getRowFieldWidths() {
        return rowFieldWidths;
    }

    /**
     * Sets the value of the rowFieldWidths property.
     * 
     * @param value
     *     allowed object is
     *     {@link LabelWidths }
     *     
     */
    public void setRowFieldWidths(LabelWidths value) {
        this.rowFieldWidths = value;
    }

    /**
     * Gets the value of the columnDataFieldWidths property.
     * 
     * @return
     *     possible object is
     *     {@link LabelWidths }
     *     
     */
    public LabelWidths getColumnDataFieldWidths() {
        return columnDataFieldWidths;
    }

    /**
     * Sets the value of the columnDataFieldWidths property.
     * 
     * @param value
     *     allowed object is
     *     {@link LabelWidths }
     *     
     */
    public void setColumnDataFieldWidths(LabelWidths value) {
        this.columnDataFieldWidths = value;
    }

}
