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
@XmlType(name = "Property")
public class Property implements Serializable {

    private static final long serialVersionUID = 1L;
    @XmlAttribute(name = "name")
    protected String name;

    public String getName() {
        return name;
    }

}
