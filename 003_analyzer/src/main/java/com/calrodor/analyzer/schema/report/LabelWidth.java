/*
 * Holds one label width entry for JAXB binding. width and colspan are child elements, written in
 * that order, and index is an attribute. All three are BigInteger, so any size of integer is kept.
 * Each is null when missing from the XML; no getter supplies a default.
 */
package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LabelWidth", propOrder = {"width", "colspan"})
public class LabelWidth implements Serializable {

    private static final long serialVersionUID = 1L;
    protected BigInteger width;
    protected BigInteger colspan;
    // The index attribute sits on the element itself, unlike width and colspan, which are nested
    // elements.
    @XmlAttribute(name = "index")
    protected BigInteger index;

    public BigInteger getWidth() {
        return width;
    }

    public void setWidth(BigInteger value) {
        this.width = value;
    }

    public BigInteger getColspan() {
        return colspan;
    }

    public void setColspan(BigInteger value) {
        this.colspan = value;
    }

    public BigInteger getIndex() {
        return index;
    }

    public void setIndex(BigInteger value) {
        this.index = value;
    }

}
