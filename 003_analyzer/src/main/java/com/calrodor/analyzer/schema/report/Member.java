/*
 * Holds one member reference as three XML attributes: formula, caption and position. Only the
 * position getter supplies a default, of zero.
 */
package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Member")
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;
    @XmlAttribute(name = "formula")
    protected String formula;
    @XmlAttribute(name = "caption")
    protected String caption;
    /**
     * Kept nullable so an absent pos stays absent when the object is marshalled again.
     */
    @XmlAttribute(name = "pos")
    protected BigInteger pos;

    public String getFormula() {
        return formula;
    }

    public void setFormula(String value) {
        this.formula = value;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String value) {
        this.caption = value;
    }

    /**
     * Returns a new zero BigInteger on each call when pos is unset. The zero is not stored, so the
     * field stays null and the attribute is still omitted from output. setPos(null) restores this
     * default.
     */
    public BigInteger getPos() {
        if (pos == null) {
            return new BigInteger("0");
        } else {
            return pos;
        }
    }

    public void setPos(BigInteger value) {
        this.pos = value;
    }

}
