/*
 * Holds the filter settings of one report item for JAXB binding to XML. The six unannotated fields
 * are child elements, written in the order propOrder lists. formula, viewFilterEnum and forceAnd
 * are XML attributes. JAXB reads and writes the fields directly, so the defaults that two getters
 * supply are never written to XML. An attribute that was unset stays absent when the object is
 * marshalled again.
 */
package com.calrodor.analyzer.schema.report;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Filter", propOrder = {"predicates", "staticSelection", "rangeTimeSelection", "dynamicTimeSelection",
    "conditions", "topBottom"})
public class Filter implements Serializable {

    // The serial version is fixed at 1, so adding or removing fields does not change it for Java
    // serialization.
    private static final long serialVersionUID = 1L;
    // Each of these element fields is null when its element is missing from the XML. The getters
    // return them as they are, with no default.
    protected Predicates predicates;
    protected StaticSelection staticSelection;
    protected RangeTimeSelection rangeTimeSelection;
    protected DynamicTimeSelection dynamicTimeSelection;
    protected Conditions conditions;
    protected TopBottom topBottom;
    @XmlAttribute(name = "formula")
    protected String formula;
    @XmlAttribute(name = "viewFilterEnum")
    protected ViewFilterEnum viewFilterEnum;
    @XmlAttribute(name = "forceAnd")
    protected Boolean forceAnd;

    public Predicates getPredicates() {
        return predicates;
    }

    public void setPredicates(Predicates value) {
        this.predicates = value;
    }

    public StaticSelection getStaticSelection() {
        return staticSelection;
    }

    public void setStaticSelection(StaticSelection value) {
        this.staticSelection = value;
    }

    public RangeTimeSelection getRangeTimeSelection() {
        return rangeTimeSelection;
    }

    public void setRangeTimeSelection(RangeTimeSelection value) {
        this.rangeTimeSelection = value;
    }

    public DynamicTimeSelection getDynamicTimeSelection() {
        return dynamicTimeSelection;
    }

    public void setDynamicTimeSelection(DynamicTimeSelection value) {
        this.dynamicTimeSelection = value;
    }

    public Conditions getConditions() {
        return conditions;
    }

    public void setConditions(Conditions value) {
        this.conditions = value;
    }

    public TopBottom getTopBottom() {
        return topBottom;
    }

    public void setTopBottom(TopBottom value) {
        this.topBottom = value;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String value) {
        this.formula = value;
    }

    // Returns NONE when the attribute is absent or was cleared with setViewFilterEnum(null).
    // Callers never get null from this getter.
    public ViewFilterEnum getViewFilterEnum() {
        if (viewFilterEnum == null) {
            return ViewFilterEnum.NONE;
        } else {
            return viewFilterEnum;
        }
    }

    public void setViewFilterEnum(ViewFilterEnum value) {
        this.viewFilterEnum = value;
    }

    // Unboxes the attribute, treating an absent value as false. Passing null to setForceAnd
    // restores that default.
    public boolean isForceAnd() {
        if (forceAnd == null) {
            return false;
        } else {
            return forceAnd;
        }
    }

    public void setForceAnd(Boolean value) {
        this.forceAnd = value;
    }

}
