package com.calrodor.analyzer.service.model;

import org.pentaho.agilebi.modeler.models.annotations.ModelAnnotationGroup;
import org.pentaho.metadata.model.Domain;

/**
 * Represents an abstract source for the creation of a MQL models and the importation of Annotations for the generation
 * of a Mondrian schema.
 *
 */
public abstract class ModelSource {

  /**
   * All four fields start null. Setters may set them back to null, and nothing here checks them.
   */
  private Domain domain;
  private String name;

  /**
   * This may stay null. MondrianModelSource.importAnnotations treats a null group the same as an
   * empty one.
   */
  private ModelAnnotationGroup annotationGroup;
  private ModelSourceType type;


  /**
   * Default empty constructor.
   *
   */
  public ModelSource() {
  }

  /**
   * Creates a new model source.
   *
   * @param type the model source type.
   */
  public ModelSource(ModelSourceType type) {
    // The no-argument constructor leaves type null, so subclasses pass their type here.
    // MondrianModelSource passes MONDRIAN.
    this.type = type;
  }

  /**
   * Return the domain from this ModelSource.
   *
   * @return the domain object.
   */
  public Domain getDomain() {
    return domain;
  }

  /**
   * Sets the domain object.
   *
   * @param domain the domain object.
   */
  public void setDomain(Domain domain) {
    this.domain = domain;
  }

  /**
   * A name for this model source.
   *
   * @return the model source name
   */
  public String getName() {
    return name;
  }

  /**
   * The name of this model source.
   *
   * @param name the model source name.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Return the type of the model source.
   *
   * @return the type of the model source.
   */
  public ModelSourceType getType() {
    return type;
  }

  /**
   * Sets the type of the model source.
   *
   * @param type the type of the model source.
   */
  public void setType(ModelSourceType type) {
    this.type = type;
  }

  /**
   * Returns the group of annotations to be imported in the generated Mondrian schema.
   *
   * @return the annotation group.
   */
  public ModelAnnotationGroup getAnnotationGroup() {
    return annotationGroup;
  }

  /**
   * Sets the annotation group object.
   *
   * @param annotationGroup the annotation group object.
   */
  public void setAnnotationGroup(ModelAnnotationGroup annotationGroup) {
    this.annotationGroup = annotationGroup;
  }

  /**
   * Imports often optionally generated annotations to an existing Catalog.
   *
   * @param oldCatalogName the name of the old catalog.
   * @param catalogName    the name of the new catalog.
   * @param xmlaEnabled    <code>true</code> if XMLA is enabled.
   * @return <code>true</code> if succeeded.
   */
  public abstract boolean importAnnotations(String oldCatalogName, String catalogName, boolean xmlaEnabled);

  /**
   * Model source types.
   *
   */
  public enum ModelSourceType {
    /**
     * MondrianModelSource sets this value in its constructor.
     */
    MONDRIAN,
    DSW
  }
}
