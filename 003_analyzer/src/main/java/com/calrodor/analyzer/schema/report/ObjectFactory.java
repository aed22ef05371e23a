/*
 * Declares the XML element and type factory used when a JAXB context is built for this report
 * schema package. The no-argument methods each call a constructor and hand back a new, empty
 * instance, and no state is kept between calls. The three one-argument methods wrap a Report,
 * Message or ReportRecord in a JAXBElement carrying its element name. Those three types can
 * therefore be marshalled as top-level elements, and a matching root element unmarshals to them.
 */
package com.calrodor.analyzer.schema.report;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
    private static final QName _Report_QNAME = new QName("http://www.calrodor.com", "report");
    private static final QName _Message_QNAME = new QName("http://www.calrodor.com", "message");
    private static final QName _ReportRecord_QNAME = new QName("http://www.calrodor.com", "reportRecord");

    /**
     * Each no-argument factory works the same way: every call returns a separate new object with
     * all fields unset. The getters on that object then supply any defaults.
     */
    public DisplayLabels createDisplayLabels() {
        return new DisplayLabels();
    }

    public Report createReport() {
        return new Report();
    }

    public Message createMessage() {
        return new Message();
    }

    public ReportRecord createReportRecord() {
        return new ReportRecord();
    }

    public Measures createMeasures() {
        return new Measures();
    }

    public Measure createMeasure() {
        return new Measure();
    }

    public Attributes createAttributes() {
        return new Attributes();
    }

    public Attribute createAttribute() {
        return new Attribute();
    }

    public PageSetup createPageSetup() {
        return new PageSetup();
    }

    public ChartOptions createChartOptions() {
        return new ChartOptions();
    }

    public SummaryFacet createSummaryFacet() {
        return new SummaryFacet();
    }

    public TrendFacet createTrendFacet() {
        return new TrendFacet();
    }

    public DisplayFormat createDisplayFormat() {
        return new DisplayFormat();
    }

    public NumberFormat createNumberFormat() {
        return new NumberFormat();
    }

    public Filters createFilters() {
        return new Filters();
    }

    public TimeFilters createTimeFilters() {
        return new TimeFilters();
    }

    public Filter createFilter() {
        return new Filter();
    }

    public Predicates createPredicates() {
        return new Predicates();
    }

    public Predicate createPredicate() {
        return new Predicate();
    }

    public Member createMember() {
        return new Member();
    }

    public StaticSelection createStaticSelection() {
        return new StaticSelection();
    }

    public RangeTimeSelection createRangeTimeSelection() {
        return new RangeTimeSelection();
    }

    public DynamicTimeSelection createDynamicTimeSelection() {
        return new DynamicTimeSelection();
    }

    public Conditions createConditions() {
        return new Conditions();
    }

    public Condition createCondition() {
        return new Condition();
    }

    public TopBottom createTopBottom() {
        return new TopBottom();
    }

    public AttributeReplacement createAttributeReplacement() {
        return new AttributeReplacement();
    }

    public RelatedReports createRelatedReports() {
        return new RelatedReports();
    }

    public Property createProperty() {
        return new Property();
    }

    public Link createLink() {
        return new Link();
    }

    public LinkParam createLinkParam() {
        return new LinkParam();
    }

    public SelectionItem createSelectionItem() {
        return new SelectionItem();
    }

    public SelectionMember createSelectionMember() {
        return new SelectionMember();
    }

    public SelectionItems createSelectionItems() {
        return new SelectionItems();
    }

    public DrillColumns createDrillColumns() {
        return new DrillColumns();
    }

    public DrillColumn createDrillColumn() {
        return new DrillColumn();
    }

    public CommonStorageAttributes createCommonStorageAttributes() {
        return new CommonStorageAttributes();
    }

    public Path createPath() {
        return new Path();
    }

    public UIAttributes createUIAttributes() {
        return new UIAttributes();
    }

    public LabelWidths createLabelWidths() {
        return new LabelWidths();
    }

    public LabelWidth createLabelWidth() {
        return new LabelWidth();
    }

    /**
     * DisplayLabel is a nested static type of DisplayLabels, so its factory name joins the outer
     * and inner names.
     */
    public DisplayLabels.DisplayLabel createDisplayLabelsDisplayLabel() {
        return new DisplayLabels.DisplayLabel();
    }

    /**
     * The annotation declares "report" as a global element of Report type, and the method builds
     * the element object that is written for it.
     */
    @XmlElementDecl(namespace = "http://www.calrodor.com", name = "report")
    public JAXBElement<Report> createReport(Report value) {
        // The null scope marks the element as global rather than local to some enclosing type. The
        // value is stored as given, with no check for null.
        return new JAXBElement<Report>(_Report_QNAME, Report.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.calrodor.com", name = "message")
    public JAXBElement<Message> createMessage(Message value) {
        return new JAXBElement<Message>(_Message_QNAME, Message.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.calrodor.com", name = "reportRecord")
    public JAXBElement<ReportRecord> createReportRecord(ReportRecord value) {
        return new JAXBElement<ReportRecord>(_ReportRecord_QNAME, ReportRecord.class, null, value);
    }

}
