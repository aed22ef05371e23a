package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DrillColumns complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DrillColumns">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="drillColumn" type="{http://report.schema.analyzer.plugin.calrodor.com/}DrillColumn" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DrillColumns", propOrder = {
    "drillColumn"
})
public class DrillColumns implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	// No annotation is needed: field access still maps this as repeated drillColumn elements, in
	// the order given by propOrder.
	protected List<DrillColumn> drillColumn;

    /**
     * Gets the value of the drillColumn property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the drillColumn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDrillColumn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DrillColumn }
     * 
     * 
     */
    public List<DrillColumn> getDrillColumn() {
        // Created on first access, so this getter never returns null. Changes to the returned list
        // change this object, and unmarshalling fills the same field.
        if (drillColumn == null) {
            drillColumn = new ArrayList<DrillColumn>();
        }
        return this.drillColumn;
    }

}
