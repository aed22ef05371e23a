/*
 * Holds the definition of one measure for JAXB binding. The six unannotated fields are child
 * elements, written in propOrder order. The remaining fields are XML attributes: display flags,
 * measure type, sort order, id, solve order and the gembar pair. Boolean and enum attributes are
 * kept nullable so an absent attribute stays absent on re-marshalling, while the is/get methods
 * substitute defaults on read. Most flags default to false, but showSum defaults to true.
 * measureTypeEnum defaults to VALUE and sortOrderEnum to NONE. String and BigInteger attributes
 * have no default and may be null.
 */
package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Measure", propOrder = {"displayLabels", "displayFormat", "summaryFacet", "trendFacet", "expression",
    "numberFormat"})
public class Measure implements Serializable {

    private static final long serialVersionUID = 1L;
    // These element fields are null when the matching element is missing. Their getters return
    // them unchanged.
    protected DisplayLabels displayLabels;
    protected DisplayFormat displayFormat;
    protected SummaryFacet summaryFacet;
    protected TrendFacet trendFacet;
    // A child element holding plain text, separate from the formula attribute below.
    protected String expression;
    protected NumberFormat numberFormat;
    @XmlAttribute(name = "formula")
    protected String formula;
    // Each Boolean flag is nullable so that "not set" differs from an explicit false. JAXB writes
    // the field, not the getter's defaulted value.
    @XmlAttribute(name = "showSum")
    protected Boolean showSum;
    @XmlAttribute(name = "showAggregate")
    protected Boolean showAggregate;
    @XmlAttribute(name = "showAverage")
    protected Boolean showAverage;
    @XmlAttribute(name = "showCount")
    protected Boolean showCount;
    @XmlAttribute(name = "showMax")
    protected Boolean showMax;
    @XmlAttribute(name = "showMin")
    protected Boolean showMin;
    @XmlAttribute(name = "hideInChart")
    protected Boolean hideInChart;
    @XmlAttribute(name = "measureTypeEnum")
    protected MeasureTypeEnum measureTypeEnum;
    @XmlAttribute(name = "sortOrderEnum")
    protected SortOrderEnum sortOrderEnum;
    @XmlAttribute(name = "id")
    protected String id;
    @XmlAttribute(name = "calculateSubtotalsUsingFormula")
    protected Boolean calculateSubtotalsUsingFormula;
    // BigInteger with no default. getSolveOrder returns null when the attribute is absent.
    @XmlAttribute(name = "solveOrder")
    protected BigInteger solveOrder;
    @XmlAttribute(name = "gembarId")
    protected String gembarId;
    @XmlAttribute(name = "gembarOrdinal")
    protected BigInteger gembarOrdinal;

    public DisplayLabels getDisplayLabels() {
        return displayLabels;
    }

    public void setDisplayLabels(DisplayLabels value) {
        this.displayLabels = value;
    }

    public DisplayFormat getDisplayFormat() {
        return displayFormat;
    }

    public void setDisplayFormat(DisplayFormat value) {
        this.displayFormat = value;
    }

    public SummaryFacet getSummaryFacet() {
        return summaryFacet;
    }

    public void setSummaryFacet(SummaryFacet value) {
        this.summaryFacet = value;
    }

    public TrendFacet getTrendFacet() {
        return trendFacet;
    }

    public void setTrendFacet(TrendFacet value) {
        this.trendFacet = value;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String value) {
        this.expression = value;
    }

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(NumberFormat value) {
        this.numberFormat = value;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String value) {
        this.formula = value;
    }

    // Defaults to true when unset, the only show flag here that does. A measure without the
    // attribute therefore reports showSum as true. Use setShowSum(false) to turn it off.
    public boolean isShowSum() {
        if (showSum == null) {
            return true;
        } else {
            return showSum;
        }
    }

    public void setShowSum(Boolean value) {
        this.showSum = value;
    }

    // This and the other show flags, plus hideInChart, default to false when null. setX(null)
    // restores that default.
    public boolean isShowAggregate() {
        if (showAggregate == null) {
            return false;
        } else {
            return showAggregate;
        }
    }

    public void setShowAggregate(Boolean value) {
        this.showAggregate = value;
    }

    public boolean isShowAverage() {
        if (showAverage == null) {
            return false;
        } else {
            return showAverage;
        }
    }

    public void setShowAverage(Boolean value) {
        this.showAverage = value;
    }

    public boolean isShowCount() {
        if (showCount == null) {
            return false;
        } else {
            return showCount;
        }
    }

    public void setShowCount(Boolean value) {
        this.showCount = value;
    }

    public boolean isShowMax() {
        if (showMax == null) {
            return false;
        } else {
            return showMax;
        }
    }

    public void setShowMax(Boolean value) {
        this.showMax = value;
    }

    public boolean isShowMin() {
        if (showMin == null) {
            return false;
        } else {
            return showMin;
        }
    }

    public void setShowMin(Boolean value) {
        this.showMin = value;
    }

    public boolean isHideInChart() {
        if (hideInChart == null) {
            return false;
        } else {
            return hideInChart;
        }
    }

    public void setHideInChart(Boolean value) {
        this.hideInChart = value;
    }

    // Returns VALUE when the attribute is absent or cleared, so callers never see null.
    public MeasureTypeEnum getMeasureTypeEnum() {
        if (measureTypeEnum == null) {
            return MeasureTypeEnum.VALUE;
        } else {
            return measureTypeEnum;
        }
    }

    public void setMeasureTypeEnum(MeasureTypeEnum value) {
        this.measureTypeEnum = value;
    }

    // Returns NONE when the attribute is absent or cleared.
    public SortOrderEnum getSortOrderEnum() {
        if (sortOrderEnum == null) {
            return SortOrderEnum.NONE;
        } else {
            return sortOrderEnum;
        }
    }

    public void setSortOrderEnum(SortOrderEnum value) {
        this.sortOrderEnum = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    // Defaults to false when unset, in the same way as the show flags.
    public boolean isCalculateSubtotalsUsingFormula() {
        if (calculateSubtotalsUsingFormula == null) {
            return false;
        } else {
            return calculateSubtotalsUsingFormula;
        }
    }

    public void setCalculateSubtotalsUsingFormula(Boolean value) {
        this.calculateSubtotalsUsingFormula = value;
    }

    public BigInteger getSolveOrder() {
        return solveOrder;
    }

    public void setSolveOrder(BigInteger value) {
        this.solveOrder = value;
    }

    // Returned as stored, and null when absent, like gembarOrdinal below.
    public String getGembarId() {
        return gembarId;
    }

    public void setGembarId(String value) {
        this.gembarId = value;
    }

    public BigInteger getGembarOrdinal() {
        return gembarOrdinal;
    }

    public void setGembarOrdinal(BigInteger value) {
        this.gembarOrdinal = value;
    }

}
