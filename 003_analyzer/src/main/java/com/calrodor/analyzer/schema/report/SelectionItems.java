package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds repeated selectionItem elements, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SelectionItems", propOrder = {
    "selectionItem"
})
public class SelectionItems implements Serializable {

    private static final long serialVersionUID = 1L;
    protected List<SelectionItem> selectionItem;

    /**
     * Returns the live list, created on first access, so it is never null.
     */
    public List<SelectionItem> getSelectionItem() {
        if (selectionItem == null) {
            selectionItem = new ArrayList<SelectionItem>();
        }
        return this.selectionItem;
    }

}
