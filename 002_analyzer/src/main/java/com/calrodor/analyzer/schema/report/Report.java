package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Report", propOrder = {
	"title",
	"subtitle",
	"measures",
	"columnAttributes",
	"rowAttributes",
	"filters",
	"timeFilters",
	"chartOptions",
	"attributeReplacement",
	"relatedReports"
})
public class Report implements Serializable {

	// Fixed serial version. Instances serialized by an earlier build stay readable only while
	// field changes remain compatible with this value.
	private static final long serialVersionUID = 1L;
	
	// These fields map to child elements, written in propOrder order. A null field produces no
	// element.
	protected String title;
    protected String subtitle;
    protected Measures measures;
    protected Attributes columnAttributes;
    protected Attributes rowAttributes;
    protected Filters filters;
    protected TimeFilters timeFilters;
    protected ChartOptions chartOptions;
    protected AttributeReplacement attributeReplacement;
    protected RelatedReports relatedReports;
    // From here on every field is an attribute of the Report element. The flags are Boolean rather
    // than boolean, so an absent attribute stays null and each is-method can apply its own
    // default.
    @XmlAttribute
    protected String catalog;
    @XmlAttribute
    protected String cube;
    @XmlAttribute
    protected ReportTypeEnum reportTypeEnum;
    @XmlAttribute
    protected Boolean showRowGrandTotal;
    @XmlAttribute
    protected Boolean showColumnGrandTotal;
    @XmlAttribute
    protected Boolean showSubTotals;
    @XmlAttribute
    protected Boolean useNonVisualTotals;
    @XmlAttribute
    protected Boolean showEmptyCells;
    // An empty attribute value is kept as the empty string, which is distinct from an absent
    // attribute (null).
    @XmlAttribute
    protected String emptyCellDisplay;
    @XmlAttribute
    protected Boolean showDrillLinks;
    // BigInteger, so any integer in the attribute is read without overflow. Unlike the flags, it
    // gets no default.
    @XmlAttribute
    protected BigInteger version;
    @XmlAttribute
    protected Boolean autoRefresh;
    @XmlAttribute
    protected Boolean freezeColumns;
    @XmlAttribute
    protected Boolean freezeRows;

    /**
     * Gets the value of the title property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Gets the value of the subtitle property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Sets the value of the subtitle property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSubtitle(String value) {
        this.subtitle = value;
    }

    /**
     * Gets the value of the measures property.
     * 
     * @return
     *     possible object is
     *     {@link Measures }
     *     
     */
    public Measures getMeasures() {
        return measures;
    }

    /**
     * Sets the value of the measures property.
     * 
     * @param value
     *     allowed object is
     *     {@link Measures }
     *     
     */
    public void setMeasures(Measures value) {
        this.measures = value;
    }

    /**
     * Gets the value of the columnAttributes property.
     * 
     * @return
     *     possible object is
     *     {@link Attributes }
     *     
     */
    public Attributes getColumnAttributes() {
        return columnAttributes;
    }

    /**
     * Sets the value of the columnAttributes property.
     * 
     * @param value
     *     allowed object is
     *     {@link Attributes }
     *     
     */
    public void setColumnAttributes(Attributes value) {
        this.columnAttributes = value;
    }

    /**
     * Gets the value of the rowAttributes property.
     * 
     * @return
     *     possible object is
     *     {@link Attributes }
     *     
     */
    public Attributes getRowAttributes() {
        return rowAttributes;
    }

    /**
     * Sets the value of the rowAttributes property.
     * 
     * @param value
     *     allowed object is
     *     {@link Attributes }
     *     
     */
    public void setRowAttributes(Attributes value) {
        this.rowAttributes = value;
    }

    /**
     * Gets the value of the filters property.
     * 
     * @return
     *     possible object is
     *     {@link Filters }
     *     
     */
    public Filters getFilters() {
        return filters;
    }

    /**
     * Sets the value of the filters property.
     * 
     * @param value
     *     allowed object is
     *     {@link Filters }
     *     
     */
    public void setFilters(Filters value) {
        this.filters = value;
    }

    /**
     * Gets the value of the timeFilters property.
     * 
     * @return
     *     possible object is
     *     {@link TimeFilters }
     *     
     */
    public TimeFilters getTimeFilters() {
        return timeFilters;
    }

    /**
     * Sets the value of the timeFilters property.
     * 
     * @param value
     *     allowed object is
     *     {@link TimeFilters }
     *     
     */
    public void setTimeFilters(TimeFilters value) {
        this.timeFilters = value;
    }

    /**
     * Gets the value of the chartOptions property.
     * 
     * @return
     *     possible object is
     *     {@link ChartOptions }
     *     
     */
    public ChartOptions getChartOptions() {
        return chartOptions;
    }

    /**
     * Sets the value of the chartOptions property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChartOptions }
     *     
     */
    public void setChartOptions(ChartOptions value) {
        this.chartOptions = value;
    }

    /**
     * Gets the value of the attributeReplacement property.
     * 
     * @return
     *     possible object is
     *     {@link AttributeReplacement }
     *     
     */
    public AttributeReplacement getAttributeReplacement() {
        return attributeReplacement;
    }

    /**
     * Sets the value of the attributeReplacement property.
     * 
     * @param value
     *     allowed object is
     *     {@link AttributeReplacement }
     *     
     */
    public void setAttributeReplacement(AttributeReplacement value) {
        this.attributeReplacement = value;
    }

    /**
     * Gets the value of the relatedReports property.
     * 
     * @return
     *     possible object is
     *     {@link RelatedReports }
     *     
     */
    public RelatedReports getRelatedReports() {
        return relatedReports;
    }

    /**
     * Sets the value of the relatedReports property.
     * 
     * @param value
     *     allowed object is
     *     {@link RelatedReports }
     *     
     */
    public void setRelatedReports(RelatedReports value) {
        this.relatedReports = value;
    }

    /**
     * Gets the value of the catalog property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCatalog() {
        return catalog;
    }

    /**
     * Sets the value of the catalog property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCatalog(String value) {
        this.catalog = value;
    }

    /**
     * Gets the value of the cube property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCube() {
        return cube;
    }

    /**
     * Sets the value of the cube property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCube(String value) {
        this.cube = value;
    }

    /**
     * Gets the value of the reportTypeEnum property.
     * 
     * @return
     *     possible object is
     *     {@link ReportTypeEnum }
     *     
     */
    public ReportTypeEnum getReportTypeEnum() {
        return reportTypeEnum;
    }

    /**
     * Sets the value of the reportTypeEnum property.
     * 
     * @param value
     *     allowed object is
     *     {@link ReportTypeEnum }
     *     
     */
    public void setReportTypeEnum(ReportTypeEnum value) {
        this.reportTypeEnum = value;
    }

    /**
     * Gets the value of the showRowGrandTotal property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isShowRowGrandTotal() {
        // Absent means true: row grand totals show unless the attribute is explicitly false.
        if (showRowGrandTotal == null) {
            return true;
        } else {
            return showRowGrandTotal;
        }
    }

    /**
     * Sets the value of the showRowGrandTotal property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setShowRowGrandTotal(Boolean value) {
        // Passing null restores the default, so isShowRowGrandTotal returns true again. The other
        // Boolean setters work the same way against their own defaults.
        this.showRowGrandTotal = value;
    }

    /**
     * Gets the value of the showColumnGrandTotal property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isShowColumnGrandTotal() {
        // Same default as row grand totals: true unless explicitly false.
        if (showColumnGrandTotal == null) {
            return true;
        } else {
            return showColumnGrandTotal;
        }
    }

    /**
     * Sets the value of the showColumnGrandTotal property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setShowColumnGrandTotal(Boolean value) {
        this.showColumnGrandTotal = value;
    }

    /**
     * Gets the value of the showSubTotals property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isShowSubTotals() {
        // Subtotals also default to shown when the attribute is absent.
        if (showSubTotals == null) {
            return true;
        } else {
            return showSubTotals;
        }
    }

    /**
     * Sets the value of the showSubTotals property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setShowSubTotals(Boolean value) {
        this.showSubTotals = value;
    }

    /**
     * Gets the value of the useNonVisualTotals property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isUseNonVisualTotals() {
        // Unlike the totals flags, this one defaults to false. Only an explicit true turns on
        // non-visual totals.
        if (useNonVisualTotals == null) {
            return false;
        } else {
            return useNonVisualTotals;
        }
    }

    /**
     * Sets the value of the useNonVisualTotals property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setUseNonVisualTotals(Boolean value) {
        this.useNonVisualTotals = value;
    }

    /**
     * Gets the value of the showEmptyCells property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isShowEmptyCells() {
        // Empty cells are hidden unless the attribute is explicitly true.
        if (showEmptyCells == null) {
            return false;
        } else {
            return showEmptyCells;
        }
    }

    /**
     * Sets the value of the showEmptyCells property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setShowEmptyCells(Boolean value) {
        this.showEmptyCells = value;
    }

    /**
     * Gets the value of the emptyCellDisplay property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEmptyCellDisplay() {
        // "-" is used only when the attribute is absent. An explicitly set empty string is
        // returned unchanged rather than replaced.
        if (emptyCellDisplay == null) {
            return "-";
        } else {
            return emptyCellDisplay;
        }
    }

    /**
     * Sets the value of the emptyCellDisplay property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEmptyCellDisplay(String value) {
        this.emptyCellDisplay = value;
    }

    /**
     * Gets the value of the showDrillLinks property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isShowDrillLinks() {
        // Drill links are off unless the attribute is explicitly true.
        if (showDrillLinks == null) {
            return false;
        } else {
            return showDrillLinks;
        }
    }

    /**
     * Sets the value of the showDrillLinks property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setShowDrillLinks(Boolean value) {
        this.showDrillLinks = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getVersion() {
        // No default here: an absent version attribute comes back as null, so callers must handle
        // null.
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setVersion(BigInteger value) {
        this.version = value;
    }

    /**
     * Gets the value of the autoRefresh property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isAutoRefresh() {
        // Auto refresh defaults to on when the attribute is absent.
        if (autoRefresh == null) {
            return true;
        } else {
            return autoRefresh;
        }
    }

    /**
     * Sets the value of the autoRefresh property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAutoRefresh(Boolean value) {
        this.autoRefresh = value;
    }

    /**
     * Gets the value of the freezeColumns property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isFreezeColumns() {
        // Frozen columns default to on when the attribute is absent.
        if (freezeColumns == null) {
            return true;
        } else {
            return freezeColumns;
        }
    }

    /**
     * Sets the value of the freezeColumns property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setFreezeColumns(Boolean value) {
        this.freezeColumns = value;
    }

    /**
     * Gets the value of the freezeRows property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isFreezeRows() {
        // Frozen rows default to on, matching freezeColumns.
        if (freezeRows == null) {
            return true;
        } else {
            return freezeRows;
        }
    }

    /**
     * Sets the value of the freezeRows property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setFreezeRows(Boolean value) {
        this.freezeRows = value;
    }

}
