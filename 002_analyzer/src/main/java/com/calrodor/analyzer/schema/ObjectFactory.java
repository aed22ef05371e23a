package com.calrodor.analyzer.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the com.calrodor.analyzer.schema package.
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

  private static final QName _FieldHelp_QNAME = new QName("http://www.calrodor.com", "fieldHelp");
  private static final QName _PresentationFieldHelp_QNAME = new QName("http://www.calrodor.com", "presentationFieldHelp");
  private static final QName _MetadataHelp_QNAME = new QName("http://www.calrodor.com", "metadataHelp");
  private static final QName _CubeHelp_QNAME = new QName("http://www.calrodor.com", "cubeHelp");

  /**
   * Create a new ObjectFactory that can be used to create new instances of
   * schema derived classes for package: com.calrodor.analyzer.schema
   * 
   */
  public ObjectFactory() {
  }

  /**
   * Create an instance of {@link HierarchyInfo }
   * 
   */
  public HierarchyInfo createHierarchyInfo() {
    // Each no-argument factory returns a new instance with every field unset.
    return new HierarchyInfo();
  }

  /**
   * Create an instance of {@link FieldHelp }
   * 
   */
  public FieldHelp createFieldHelp() {
    // Overloaded below by the one-argument form, which wraps an instance instead of creating one.
    return new FieldHelp();
  }
  /**
   * Create an instance of {@link MeasureHelp }
   * 
   */
  public MeasureHelp createMeasureHelp() {
    return new MeasureHelp();
  }

  /**
   * Create an instance of {@link LevelInfo }
   * 
   */
  public LevelInfo createLevelInfo() {
    return new LevelInfo();
  }

  /**
   * Create an instance of {@link AttributeHelp }
   * 
   */
  public AttributeHelp createAttributeHelp() {
    return new AttributeHelp();
  }
  /**
   * Create an instance of {@link MetadataHelp }
   * 
   */
  public MetadataHelp createMetadataHelp() {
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
   * Create an instance of {@link PresentationFieldHelp }
   * 
   */
  public PresentationFieldHelp createPresentationFieldHelp() {
    return new PresentationFieldHelp();
  }

  /**
   * Create an instance of {@link Property }
   * 
   */
  public Property createProperty() {
    return new Property();
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link FieldHelp }
   * {@code >}}
   * 
   * @param value Java instance representing xml element's value.
   * @return the new instance of {@link JAXBElement }{@code <}
   *         {@link FieldHelp }{@code >}}
   */
  @XmlElementDecl(namespace = "http://www.calrodor.com", name = "fieldHelp")
  public JAXBElement<FieldHelp> createFieldHelp(FieldHelp value) {
    // The null scope makes this a global element, so the wrapper can be marshalled as a document
    // root.
    return new JAXBElement<FieldHelp>(_FieldHelp_QNAME, FieldHelp.class, null, value);
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}
   * {@link PresentationFieldHelp }{@code >}}
   * 
   * @param value Java instance representing xml element's value.
   * @return the new instance of {@link JAXBElement }{@code <}
   *         {@link PresentationFieldHelp }{@code >}}
   */
  @XmlElementDecl(namespace = "http://www.calrodor.com", name = "presentationFieldHelp")
  public JAXBElement<PresentationFieldHelp> createPresentationFieldHelp(PresentationFieldHelp value) {
    // Same wrapping as fieldHelp, using the presentationFieldHelp QName; the declared class must
    // match the value's type.
    return new JAXBElement<PresentationFieldHelp>(_PresentationFieldHelp_QNAME, PresentationFieldHelp.class, null, value);
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}
   * {@link MetadataHelp }
   * {@code >}}
   * 
   * @param value Java instance representing xml element's value.
   * @return the new instance of {@link JAXBElement }{@code <}
   *         {@link MetadataHelp }{@code >}}
   */
  @XmlElementDecl(namespace = "http://www.calrodor.com", name = "metadataHelp")
  public JAXBElement<MetadataHelp> createMetadataHelp(MetadataHelp value) {
    return new JAXBElement<MetadataHelp>(_MetadataHelp_QNAME, MetadataHelp.class, null, value);
  }
  /**
   * Create an instance of {@link JAXBElement }{@code <}
   * {@link CubeHelp }
   * {@code >}}
   * 
   * @param value Java instance representing xml element's value.
   * @return the new instance of {@link JAXBElement }{@code <}
   *         {@link CubeHelp }{@code >}}
   */
  @XmlElementDecl(namespace = "http://www.calrodor.com", name = "cubeHelp")
  public JAXBElement<CubeHelp> createCubeHelp(CubeHelp value) {
    return new JAXBElement<CubeHelp>(_CubeHelp_QNAME, CubeHelp.class, null, value);
  }

}
