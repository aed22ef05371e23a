/*
 * Groups label width entries under one XML element, together with an actualWidths attribute held
 * as plain text. The list is created lazily by its getter, and there is no setter for it.
 */
package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LabelWidths", propOrder = {
    "labelWidth"
})
public class LabelWidths implements Serializable {

    private static final long serialVersionUID = 1L;
    // The field stays null until getLabelWidth is first called, or until JAXB fills it while
    // reading.
    protected List<LabelWidth> labelWidth;
    @XmlAttribute(name = "actualWidths")
    protected String actualWidths;

    // Returns the live list, creating an empty one on first use. Callers add or remove entries
    // through the returned list, and changes are seen by later calls and by marshalling.
    public List<LabelWidth> getLabelWidth() {
        if (labelWidth == null) {
            labelWidth = new ArrayList<LabelWidth>();
        }
        return this.labelWidth;
    }

    // Returned as stored, or null when absent. This class does not parse the text.
    public String getActualWidths() {
        return actualWidths;
    }

    public void setActualWidths(String value) {
        this.actualWidths = value;
    }

}
