/*
 * Serializable JAXB-bound holder for help data about one attribute: a nested PresentationFieldHelp
 * element plus six XML attributes. The attributes are presentationFieldName, lamDimension,
 * formula, hierarchy, currentDateMember and type. With FIELD access, JAXB reads and writes the
 * fields directly. Each property has a getter, a setter and an isSet check that is true only when
 * the field is non-null.
 */
package com.calrodor.analyzer.schema;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists only the element, because XML attributes carry no order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeHelp", propOrder = {
    "presentationFieldHelp"
})
public class AttributeHelp 
implements Serializable {
  
  // Fixes the serialized form's version so instances stay readable as long as this value is
  // unchanged.
  private static final long serialVersionUID = 12343L;
    // Without @XmlAttribute, FIELD access maps this field as a child element.
    protected PresentationFieldHelp presentationFieldHelp;
    
    @XmlAttribute
    protected String presentationFieldName;
    @XmlAttribute
    protected String lamDimension;
    @XmlAttribute
    protected String formula;
    @XmlAttribute
    protected String hierarchy;
    @XmlAttribute
    protected String currentDateMember;
    // The enum is written as the attribute's text value. A null value omits the attribute.
    @XmlAttribute
    protected AttributeTypeEnum type;

    
    public PresentationFieldHelp getPresentationFieldHelp() {
        return presentationFieldHelp;
    }

    
    public void setPresentationFieldHelp(PresentationFieldHelp value) {
        this.presentationFieldHelp = value;
    }

    
    public boolean isSetPresentationFieldHelp() {
        return (this.presentationFieldHelp!= null);
    }

    
    public String getPresentationFieldName() {
        return presentationFieldName;
    }

    
    public void setPresentationFieldName(String value) {
        this.presentationFieldName = value;
    }

    
    public boolean isSetPresentationFieldName() {
        return (this.presentationFieldName!= null);
    }

    
    public String getLamDimension() {
        return lamDimension;
    }

    
    public void setLamDimension(String value) {
        this.lamDimension = value;
    }

    
    public boolean isSetLamDimension() {
        return (this.lamDimension!= null);
    }

    
    public String getFormula() {
        return formula;
    }

    
    public void setFormula(String value) {
        this.formula = value;
    }

    
    public boolean isSetFormula() {
        return (this.formula!= null);
    }

    
    public String getHierarchy() {
        return hierarchy;
    }

    
    public void setHierarchy(String value) {
        this.hierarchy = value;
    }

    
    public boolean isSetHierarchy() {
        return (this.hierarchy!= null);
    }
    
    
    public String getCurrentDateMember() {
        return currentDateMember;
    }
    
    
    public void setCurrentDateMember(String value) {
        this.currentDateMember = value;
    }
    
    // True only when a value has been set, so an absent attribute can be told apart from a present
    // one.
    public boolean isSetCurrentDateMember() {
        return (this.currentDateMember != null);
    }
    
    public AttributeTypeEnum getType() {
		return type;
	}


	
	public void setType(AttributeTypeEnum type) {
		this.type = type;
	}


	// A null type means the type attribute was absent or never set.
	public boolean isSetType() {
        return (this.type != null);
    }

}
