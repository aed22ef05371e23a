// Stand-in for the modeller library: a model annotation of type SHOW_HIDE_ATTRIBUTE.
package org.pentaho.agilebi.modeler.models.annotations;

public class ShowHideAttribute extends AnnotationType {
  public ModelAnnotation.Type getType() {
    return ModelAnnotation.Type.SHOW_HIDE_ATTRIBUTE;
  }

  public void setCube(String cube) {
    set("cube", cube);
  }

  public void setDimension(String dimension) {
    set("dimension", dimension);
  }

  public void setHierarchy(String hierarchy) {
    set("hierarchy", hierarchy);
  }

  public void setName(String name) {
    set("name", name);
  }

  public void setVisible(boolean visible) {
    set("visible", visible);
  }
}
