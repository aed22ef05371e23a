package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds repeated measure elements, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Measures", propOrder = {
    "measure"
})
public class Measures implements Serializable {

    private static final long serialVersionUID = 1L;
    protected List<Measure> measure;

    /**
     * Returns the live list, created on first access, so it is never null.
     */
    public List<Measure> getMeasure() {
        if (measure == null) {
            measure = new ArrayList<Measure>();
        }
        return this.measure;
    }

}
