package com.calrodor.analyzer.schema.report;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * All values are attributes, read and written through the fields. None has a default.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LinkParam")
public class LinkParam implements Serializable {

    private static final long serialVersionUID = 1L;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "value")
    protected String value;

    public String getValue() {
        return value;
    }

}
