package com.calrodor.analyzer.schema.report;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element
 * interface generated in the com.calrodor.analyzer.schema.report package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java
 * representation for XML content. The Java representation of XML content can consist
 * of schema derived interfaces and classes representing the binding of schema type
 * definitions, element declarations and model groups. Factory methods for each of
 * these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory
{
  private final static QName _ReportRecord_QNAME = new QName( "http://www.calrodor.com", "reportRecord" );

  private final static QName _Message_QNAME = new QName( "http://www.calrodor.com", "message" );

  private final static QName _Report_QNAME = new QName( "http://www.calrodor.com", "report" );

  /**
   * Create a new ObjectFactory that can be used to create new instances of schema derived
   * classes for package: com.calrodor.analyzer.schema.report
   * 
   */
  public ObjectFactory() {
  }

  /**
   * Create an instance of {@link LinkParam }
   * 
   */
  public LinkParam createLinkParam() {
    // Each no-arg factory only calls the public constructor and adds no defaults. An instance from
    // here is the same as one built with new.
    return new LinkParam();
  }

  /**
   * Create an instance of {@link SummaryFacet }
   * 
   */
  public SummaryFacet createSummaryFacet() {
    return new SummaryFacet();
  }

  /**
   * Create an instance of {@link DisplayLabels }
   * 
   */
  public DisplayLabels createDisplayLabels() {
    return new DisplayLabels();
  }

  /**
   * Create an instance of {@link Property }
   * 
   */
  public Property createProperty() {
    return new Property();
  }

  /**
   * Create an instance of {@link ReportRecord }
   * 
   */
  public ReportRecord createReportRecord() {
    return new ReportRecord();
  }

  /**
   * Create an instance of {@link UIAttributes }
   * 
   */
  public UIAttributes createUIAttributes() {
    return new UIAttributes();
  }

  /**
   * Create an instance of {@link Attribute }
   * 
   */
  public Attribute createAttribute() {
    return new Attribute();
  }

  /**
   * Create an instance of {@link DisplayLabels.DisplayLabel }
   * 
   */
  public DisplayLabels.DisplayLabel createDisplayLabelsDisplayLabel() {
    return new DisplayLabels.DisplayLabel();
  }

  /**
   * Create an instance of {@link LabelWidth }
   * 
   */
  public LabelWidth createLabelWidth() {
    return new LabelWidth();
  }

  /**
   * Create an instance of {@link DisplayFormat }
   * 
   */
  public DisplayFormat createDisplayFormat() {
    return new DisplayFormat();
  }

  /**
   * Create an instance of {@link TimeFilters }
   * 
   */
  public TimeFilters createTimeFilters() {
    return new TimeFilters();
  }

  /**
   * Create an instance of {@link Predicates }
   * 
   */
  public Predicates createPredicates() {
    return new Predicates();
  }

  /**
   * Create an instance of {@link DynamicTimeSelection }
   * 
   */
  public DynamicTimeSelection createDynamicTimeSelection() {
    return new DynamicTimeSelection();
  }

  /**
   * Create an instance of {@link Conditions }
   * 
   */
  public Conditions createConditions() {
    return new Conditions();
  }

  /**
   * Create an instance of {@link Attributes }
   * 
   */
  public Attributes createAttributes() {
    return new Attributes();
  }

  /**
   * Create an instance of {@link Measure }
   * 
   */
  public Measure createMeasure() {
    return new Measure();
  }

  /**
   * Create an instance of {@link CommonStorageAttributes }
   * 
   */
  public CommonStorageAttributes createCommonStorageAttributes() {
    return new CommonStorageAttributes();
  }

  /**
   * Create an instance of {@link TrendFacet }
   * 
   */
  public TrendFacet createTrendFacet() {
    return new TrendFacet();
  }

  /**
   * Create an instance of {@link Condition }
   * 
   */
  public Condition createCondition() {
    return new Condition();
  }

  /**
   * Create an instance of {@link NumberFormat }
   * 
   */
  public NumberFormat createNumberFormat() {
    return new NumberFormat();
  }

  /**
   * Create an instance of {@link Message }
   * 
   */
  public Message createMessage() {
    return new Message();
  }

  /**
   * Create an instance of {@link Member }
   * 
   */
  public Member createMember() {
    return new Member();
  }

  /**
   * Create an instance of {@link Link }
   * 
   */
  public Link createLink() {
    return new Link();
  }

  /**
   * Create an instance of {@link ChartOptions }
   * 
   */
  public ChartOptions createChartOptions() {
    return new ChartOptions();
  }

  /**
   * Create an instance of {@link TopBottom }
   * 
   */
  public TopBottom createTopBottom() {
    return new TopBottom();
  }

  /**
   * Create an instance of {@link RangeTimeSelection }
   * 
   */
  public RangeTimeSelection createRangeTimeSelection() {
    return new RangeTimeSelection();
  }

  /**
   * Create an instance of {@link RelatedReports }
   * 
   */
  public RelatedReports createRelatedReports() {
    return new RelatedReports();
  }

  /**
   * Create an instance of {@link AttributeReplacement }
   * 
   */
  public AttributeReplacement createAttributeReplacement() {
    return new AttributeReplacement();
  }

  /**
   * Create an instance of {@link LabelWidths }
   * 
   */
  public LabelWidths createLabelWidths() {
    return new LabelWidths();
  }

  /**
   * Create an instance of {@link Measures }
   * 
   */
  public Measures createMeasures() {
    return new Measures();
  }

  /**
   * Create an instance of {@link Path }
   * 
   */
  public Path createPath() {
    return new Path();
  }

  /**
   * Create an instance of {@link Predicate }
   * 
   */
  public Predicate createPredicate() {
    return new Predicate();
  }

  /**
   * Create an instance of {@link Filter }
   * 
   */
  public Filter createFilter() {
    return new Filter();
  }

  /**
   * Create an instance of {@link StaticSelection }
   * 
   */
  public StaticSelection createStaticSelection() {
    return new StaticSelection();
  }

  /**
   * Create an instance of {@link Filters }
   * 
   */
  public Filters createFilters() {
    return new Filters();
  }

  /**
   * Create an instance of {@link Report }
   * 
   */
  public Report createReport() {
    return new Report();
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link ReportRecord }{@code >}
   * 
   */
  @XmlElementDecl(namespace = "http://www.calrodor.com", name = "reportRecord")
  public JAXBElement<ReportRecord> createReportRecord( ReportRecord value ) {
    // The element name and namespace come from the QName; the value supplies only the content. A
    // null scope makes this a global element, which is what a document root needs.
    return new JAXBElement<ReportRecord>( _ReportRecord_QNAME, ReportRecord.class, null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Message }{@code >}
   * 
   */
  @XmlElementDecl(namespace = "http://www.calrodor.com", name = "message")
  public JAXBElement<Message> createMessage( Message value ) {
    // Wraps a Message under the message element name, so it can be marshalled as a document root.
    return new JAXBElement<Message>( _Message_QNAME, Message.class, null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Report }{@code >}
   * 
   */
  @XmlElementDecl(namespace = "http://www.calrodor.com", name = "report")
  public JAXBElement<Report> createReport( Report value ) {
    // Wraps a Report under the report element name, so it can be marshalled as a document root.
    return new JAXBElement<Report>( _Report_QNAME, Report.class, null, value );
  }

}
