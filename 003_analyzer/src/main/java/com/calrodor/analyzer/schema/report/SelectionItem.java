package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SelectionItem complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SelectionItem">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}selectionMember" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="type" type="{}SelectionItemEnum" />
 *       &lt;attribute name="op" type="{}SelectionOpEnum" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SelectionItem", propOrder = {
    "selectionMember"
})
public class SelectionItem implements Serializable {

	// The serialization id is fixed; changing it breaks previously serialized items.
	private static final long serialVersionUID = 1L;
	// Created on demand by the getter; there is no setter, so members are added through the
	// returned live list.
	protected List<SelectionMember> selectionMember;
    // No default: getType returns null when the attribute is absent.
    @XmlAttribute(name = "type")
    protected SelectionItemEnum type;
    @XmlAttribute(name = "op")
    protected SelectionOpEnum op;

    /**
     * Gets the value of the selectionMember property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the selectionMember property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSelectionMember().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SelectionMember }
     * 
     * 
     */
    public List<SelectionMember> getSelectionMember() {
        // Never returns null. The first call installs an empty list that later calls return and
        // mutate in place.
        if (selectionMember == null) {
            selectionMember = new ArrayList<SelectionMember>();
        }
        return this.selectionMember;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link SelectionItemEnum }
     *     
     */
    public SelectionItemEnum getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link SelectionItemEnum }
     *     
     */
    public void setType(SelectionItemEnum value) {
        this.type = value;
    }

    /**
     * Gets the value of the op property.
     * 
     * @return
     *     possible object is
     *     {@link SelectionOpEnum }
     *     
     */
    public SelectionOpEnum getOp() {
        // An absent op reads as SELECT, so this getter never returns null. Passing null to setOp
        // brings the default back, and the attribute is then left out of the output.
        if (op == null) {
            return SelectionOpEnum.SELECT;
        } else {
            return op;
        }
    }

    /**
     * Sets the value of the op property.
     * 
     * @param value
     *     allowed object is
     *     {@link SelectionOpEnum }
     *     
     */
    public void setOp(SelectionOpEnum value) {
        this.op = value;
    }

}
