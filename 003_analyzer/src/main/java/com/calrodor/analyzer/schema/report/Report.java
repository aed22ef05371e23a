package com.calrodor.analyzer.schema.report;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Report complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Report">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="title" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="subtitle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element ref="{}measures" minOccurs="0"/>
 *         &lt;element ref="{}columnAttributes" minOccurs="0"/>
 *         &lt;element ref="{}rowAttributes" minOccurs="0"/>
 *         &lt;element ref="{}filters" minOccurs="0"/>
 *         &lt;element ref="{}timeFilters" minOccurs="0"/>
 *         &lt;element ref="{}chartOptions" minOccurs="0"/>
 *         &lt;element ref="{}attributeReplacement" minOccurs="0"/>
 *         &lt;element ref="{}relatedReports" minOccurs="0"/>
 *         &lt;element ref="{}selectionFilters" minOccurs="0"/>
 *         &lt;element ref="{}selectionItems" minOccurs="0"/>
 *         &lt;element ref="{}pageSetup" minOccurs="0"/>
 *         &lt;element name="drillColumns" type="{}DrillColumns" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="catalog" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="cube" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="reportTypeEnum" type="{}ReportTypeEnum" />
 *       &lt;attribute name="showRowGrandTotal" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="showColumnGrandTotal" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="showSubTotals" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *       &lt;attribute name="useNonVisualTotals" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="showEmptyCells" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="showEmptyEnum" type="{}ShowEmptyEnum" />
 *       &lt;attribute name="emptyCellDisplay" type="{http://www.w3.org/2001/XMLSchema}string" default="-" />
 *       &lt;attribute name="showDrillLinks" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="version" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="autoRefresh" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *       &lt;attribute name="freezeColumns" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *       &lt;attribute name="freezeRows" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *       &lt;attribute name="cellLimit" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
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
    "relatedReports",
    "selectionFilters",
    "selectionItems",
    "pageSetup",
    "drillColumns"
})
public class Report implements Serializable {

	// The serialization id is fixed. Changing it makes previously serialized Report objects fail
	// to deserialize. Adding or removing fields under the same id is tolerated, and fields missing
	// from the stream are left null.
	private static final long serialVersionUID = 1L;
	// With field access, each unannotated field here maps to a child element named after the
	// field, so renaming a field renames the XML element. Element order comes from propOrder
	// above, which must name every such field or the JAXB context cannot be built.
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
    // Both selection fields share the SelectionItems type and are told apart only by element name.
    // Swapping the field names would swap their meaning in stored XML.
    protected SelectionItems selectionFilters;
    protected SelectionItems selectionItems;
    protected PageSetup pageSetup;
    protected DrillColumns drillColumns;
    // The annotations pin the attribute names, so these fields can be renamed without changing the
    // XML. Attributes are not listed in propOrder.
    @XmlAttribute(name = "catalog")
    protected String catalog;
    @XmlAttribute(name = "cube")
    protected String cube;
    @XmlAttribute(name = "reportTypeEnum")
    protected ReportTypeEnum reportTypeEnum;
    // Boolean wrappers keep an absent attribute (null) apart from an explicit value. The
    // is-getters fold null into the schema default. Passing null to a setter drops the attribute
    // on output and brings the default back.
    @XmlAttribute(name = "showRowGrandTotal")
    protected Boolean showRowGrandTotal;
    @XmlAttribute(name = "showColumnGrandTotal")
    protected Boolean showColumnGrandTotal;
    @XmlAttribute(name = "showSubTotals")
    protected Boolean showSubTotals;
    @XmlAttribute(name = "useNonVisualTotals")
    protected Boolean useNonVisualTotals;
    @XmlAttribute(name = "showEmptyCells")
    protected Boolean showEmptyCells;
    @XmlAttribute(name = "showEmptyEnum")
    protected ShowEmptyEnum showEmptyEnum;
    // Null here means the attribute was absent. An empty string is kept as is and is not replaced
    // by the default.
    @XmlAttribute(name = "emptyCellDisplay")
    protected String emptyCellDisplay;
    @XmlAttribute(name = "showDrillLinks")
    protected Boolean showDrillLinks;
    // xs:integer is unbounded, hence BigInteger. The value is null when the attribute is absent,
    // and no default is applied.
    @XmlAttribute(name = "version")
    protected BigInteger version;
    @XmlAttribute(name = "autoRefresh")
    protected Boolean autoRefresh;
    @XmlAttribute(name = "freezeColumns")
    protected Boolean freezeColumns;
    @XmlAttribute(name = "freezeRows")
    protected Boolean freezeRows;
    // Integer for xs:int. There is no schema default, so null stays null, and unboxing it throws
    // NullPointerException.
    @XmlAttribute(name = "cellLimit")
    protected Integer cellLimit;

    /**
     * Gets the value of the title property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTitle() {
        // Null when the optional title element is absent; no default is supplied.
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
        // Passing null leaves the title element out of the output.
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
        // Null when no measures element was present. Nothing is created on demand here, unlike the
        // list getters in sibling classes.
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
        // Column and row attributes share the Attributes type; only the field, and so the element
        // name, tells them apart.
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
     * Gets the value of the selectionFilters property.
     * 
     * @return
     *     possible object is
     *     {@link SelectionItems }
     *     
     */
    public SelectionItems getSelectionFilters() {
        return selectionFilters;
    }

    /**
     * Sets the value of the selectionFilters property.
     * 
     * @param value
     *     allowed object is
     *     {@link SelectionItems }
     *     
     */
    public void setSelectionFilters(SelectionItems value) {
        this.selectionFilters = value;
    }

    /**
     * Gets the value of the selectionItems property.
     * 
     * @return
     *     possible object is
     *     {@link SelectionItems }
     *     
     */
    public SelectionItems getSelectionItems() {
        return selectionItems;
    }

    /**
     * Sets the value of the selectionItems property.
     * 
     * @param value
     *     allowed object is
     *     {@link SelectionItems }
     *     
     */
    public void setSelectionItems(SelectionItems value) {
        this.selectionItems = value;
    }

    /**
     * Gets the value of the pageSetup property.
     * 
     * @return
     *     possible object is
     *     {@link PageSetup }
     *     
     */
    public PageSetup getPageSetup() {
        return pageSetup;
    }

    /**
     * Sets the value of the pageSetup property.
     * 
     * @param value
     *     allowed object is
     *     {@link PageSetup }
     *     
     */
    public void setPageSetup(PageSetup value) {
        this.pageSetup = value;
    }

    /**
     * Gets the value of the drillColumns property.
     * 
     * @return
     *     possible object is
     *     {@link DrillColumns }
     *     
     */
    public DrillColumns getDrillColumns() {
        return drillColumns;
    }

    /**
     * Sets the value of the drillColumns property.
     * 
     * @param value
     *     allowed object is
     *     {@link DrillColumns }
     *     
     */
    public void setDrillColumns(DrillColumns value) {
        this.drillColumns = value;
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
        // No default: null when the attribute is absent.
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
        // Null maps to false, the schema default. The primitive return hides whether the value was
        // absent or explicitly false.
        if (showRowGrandTotal == null) {
            return false;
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
        // Null maps to false, the same default as the row grand total.
        if (showColumnGrandTotal == null) {
            return false;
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
        // Unlike the grand-total flags, subtotals default to true when the attribute is absent.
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
        // Absent means false. This flag is stored apart from SummaryFacet's attribute of the same
        // name, and nothing here links the two.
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
        // Defaults to false. showEmptyEnum is a separate attribute and is not consulted here.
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
     * Gets the value of the showEmptyEnum property.
     * 
     * @return
     *     possible object is
     *     {@link ShowEmptyEnum }
     *     
     */
    public ShowEmptyEnum getShowEmptyEnum() {
        // Returns null when absent; no default is applied, unlike the boolean flags.
        return showEmptyEnum;
    }

    /**
     * Sets the value of the showEmptyEnum property.
     * 
     * @param value
     *     allowed object is
     *     {@link ShowEmptyEnum }
     *     
     */
    public void setShowEmptyEnum(ShowEmptyEnum value) {
        this.showEmptyEnum = value;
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
        // Absent maps to "-", matching the schema default. Only null triggers it, so an explicitly
        // empty display string is returned unchanged.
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
        // Absent means false, matching the schema default.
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
        // Null when absent; no default version is assumed.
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
        // Absent means true, as the schema declares.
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
        // Absent means true. freezeRows follows the same rule but is stored separately.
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
        // Absent means true, matching the schema default.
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

    /**
     * Gets the value of the cellLimit property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getCellLimit() {
        // May return null, so callers needing a number must check before unboxing.
        return cellLimit;
    }

    /**
     * Sets the value of the cellLimit property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setCellLimit(Integer value) {
        this.cellLimit = value;
    }

}
