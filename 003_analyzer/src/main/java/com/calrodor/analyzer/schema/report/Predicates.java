package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds repeated predicate elements, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Predicates", propOrder = {
    "predicate"
})
public class Predicates implements Serializable {

    private static final long serialVersionUID = 1L;
    protected List<Predicate> predicate;

    /**
     * Returns the live list, created on first access, so it is never null.
     */
    public List<Predicate> getPredicate() {
        if (predicate == null) {
            predicate = new ArrayList<Predicate>();
        }
        return this.predicate;
    }

}
