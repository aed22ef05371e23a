/*
 * Describes a time selection through two item strings and an optional range type, all held as XML
 * attributes. No getter applies a default, and nothing in this class checks whether item2 is
 * present for a given type.
 */
package com.calrodor.analyzer.schema.report;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RangeTimeSelection")
public class RangeTimeSelection implements Serializable {

    private final static long serialVersionUID = 1L;
    @XmlAttribute(name = "item1")
    protected String item1;
    @XmlAttribute(name = "item2")
    protected String item2;
    /**
     * The type stays null when the attribute is absent. Callers must handle null, since getType
     * does not substitute any RangeType.
     */
    @XmlAttribute(name = "type")
    protected RangeType type;

    public String getItem1() {
        return item1;
    }

    public void setItem1(String value) {
        this.item1 = value;
    }

    public String getItem2() {
        return item2;
    }

    public void setItem2(String value) {
        this.item2 = value;
    }

    public RangeType getType() {
        return type;
    }

    public void setType(RangeType value) {
        this.type = value;
    }

}
