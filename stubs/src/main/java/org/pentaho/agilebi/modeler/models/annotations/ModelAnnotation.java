// Stand-in for the modeller library: one change to an OLAP model.
package org.pentaho.agilebi.modeler.models.annotations;

public class ModelAnnotation {
  public enum Type {
    CREATE_MEASURE, CREATE_CALCULATED_MEMBER, UPDATE_CALCULATED_MEMBER, UPDATE_MEASURE, SHOW_HIDE_MEASURE,
    SHOW_HIDE_ATTRIBUTE, UPDATE_ATTRIBUTE
  }

  private final AnnotationType annotation;

  public ModelAnnotation(AnnotationType annotation) {
    this.annotation = annotation;
  }

  public Type getType() {
    return annotation.getType();
  }

  public AnnotationType getAnnotation() {
    return annotation;
  }
}
