package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds repeated item elements, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StaticSelection", propOrder = {
    "item"
})
public class StaticSelection implements Serializable {

    private static final long serialVersionUID = 1L;
    protected List<String> item;

    /**
     * Returns the live list, created on first access, so it is never null.
     */
    public List<String> getItem() {
        if (item == null) {
            item = new ArrayList<String>();
        }
        return this.item;
    }

}
