// Stand-in for the modeller library: a model annotation of type SHOW_HIDE_MEASURE.
package org.pentaho.agilebi.modeler.models.annotations;

public class ShowHideMeasure extends AnnotationType {
  public ModelAnnotation.Type getType() {
    return ModelAnnotation.Type.SHOW_HIDE_MEASURE;
  }

  public void setCube(String cube) {
    set("cube", cube);
  }

  public void setName(String name) {
    set("name", name);
  }

  public void setVisible(boolean visible) {
    set("visible", visible);
  }
}
