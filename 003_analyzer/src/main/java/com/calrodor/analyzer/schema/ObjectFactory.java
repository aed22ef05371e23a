package com.calrodor.analyzer.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.calrodor.analyzer.schema package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

  private final static QName _MetadataHelp_QNAME = new QName("http://www.calrodor.com", "metadataHelp");
  private final static QName _CubeHelp_QNAME = new QName("http://www.calrodor.com", "cubeHelp");
  private final static QName _FieldHelp_QNAME = new QName("http://www.calrodor.com", "fieldHelp");
  private final static QName _PresentationFieldHelp_QNAME = new QName("http://www.calrodor.com", "presentationFieldHelp");

  /**
   * Create a new ObjectFactory that can be used to create new instances of
   * schema derived classes for package: com.calrodor.analyzer.schema
   * 
   */
  public ObjectFactory() {
  }

  /**
   * Create an instance of {@link MetadataHelp }
   * 
   */
  public MetadataHelp createMetadataHelp() {
    // JAXB may call these no-argument factories while unmarshalling; each call returns a new,
    // empty instance with every field unset.
    return new MetadataHelp();
  }

  /**
   * Create an instance of {@link CubeHelp }
   * 
   */
  public CubeHelp createCubeHelp() {
    return new CubeHelp();
  }

  /**
   * Create an instance of {@link FieldHelp }
   * 
   */
  public FieldHelp createFieldHelp() {
    return new FieldHelp();
  }

  /**
   * Create an instance of {@link PresentationFieldHelp }
   * 
   */
  public PresentationFieldHelp createPresentationFieldHelp() {
    return new PresentationFieldHelp();
  }

  /**
   * Create an instance of {@link AttributeHelp }
   * 
   */
  public AttributeHelp createAttributeHelp() {
    return new AttributeHelp();
  }

  /**
   * Create an instance of {@link MeasureHelp }
   * 
   */
  public MeasureHelp createMeasureHelp() {
    return new MeasureHelp();
  }

  /**
   * Create an instance of {@link HierarchyInfo }
   * 
   */
  public HierarchyInfo createHierarchyInfo() {
    return new HierarchyInfo();
  }

  /**
   * Create an instance of {@link BusinessGroupInfo }
   * 
   */
  public BusinessGroupInfo createBusinessGroupInfo() {
    return new BusinessGroupInfo();
  }

  /**
   * Create an instance of {@link LevelInfo }
   * 
   */
  public LevelInfo createLevelInfo() {
    return new LevelInfo();
  }

  /**
   * Create an instance of {@link Property }
   * 
   */
  public Property createProperty() {
    return new Property();
  }

  /**
   * Create an instance of {@link CustomAction }
   * 
   */
  public CustomAction createCustomAction() {
    return new CustomAction();
  }

  /**
   * Create an instance of {@link ModelInfo }
   * 
   */
  public ModelInfo createModelInfo() {
    return new ModelInfo();
  }

  /**
   * Create an instance of {@link DbTable }
   * 
   */
  public DbTable createDbTable() {
    return new DbTable();
  }

  /**
   * Create an instance of {@link DbColumn }
   * 
   */
  public DbColumn createDbColumn() {
    return new DbColumn();
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}
   * {@link MetadataHelp }{@code >}}
   * 
   */
  @XmlElementDecl(namespace = "http://www.calrodor.com", name = "metadataHelp")
  public JAXBElement<MetadataHelp> createMetadataHelp(final MetadataHelp value) {
    // Wraps the value so it can be written as a top-level metadataHelp element; the null scope
    // makes this a global declaration, not one tied to an enclosing type.
    return new JAXBElement<MetadataHelp>(_MetadataHelp_QNAME, MetadataHelp.class, null, value);
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}
   * {@link CubeHelp }{@code >}}
   * 
   */
  @XmlElementDecl(namespace = "http://www.calrodor.com", name = "cubeHelp")
  public JAXBElement<CubeHelp> createCubeHelp(final CubeHelp value) {
    // Same pattern as the metadataHelp wrapper; the QName and the declaration must name the same
    // element, cubeHelp.
    return new JAXBElement<CubeHelp>(_CubeHelp_QNAME, CubeHelp.class, null, value);
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}
   * {@link FieldHelp }{@code >}}
   * 
   */
  @XmlElementDecl(namespace = "http://www.calrodor.com", name = "fieldHelp")
  public JAXBElement<FieldHelp> createFieldHelp(final FieldHelp value) {
    // Same pattern as the metadataHelp wrapper, for the global fieldHelp element.
    return new JAXBElement<FieldHelp>(_FieldHelp_QNAME, FieldHelp.class, null, value);
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}
   * {@link PresentationFieldHelp }{@code >}}
   * 
   */
  @XmlElementDecl(namespace = "http://www.calrodor.com", name = "presentationFieldHelp")
  public JAXBElement<PresentationFieldHelp> createPresentationFieldHelp(final PresentationFieldHelp value) {
    // Same pattern as the metadataHelp wrapper, for the global presentationFieldHelp element.
    return new JAXBElement<PresentationFieldHelp>(_PresentationFieldHelp_QNAME, PresentationFieldHelp.class, null, value);
  }

}
