// Stand-in for the modeller library: a model annotation of type UPDATE_ATTRIBUTE.
package org.pentaho.agilebi.modeler.models.annotations;

public class UpdateAttribute extends AnnotationType {
  public ModelAnnotation.Type getType() {
    return ModelAnnotation.Type.UPDATE_ATTRIBUTE;
  }

  public void setCube(String cube) {
    set("cube", cube);
  }

  public void setDimension(String dimension) {
    set("dimension", dimension);
  }

  public void setFormatString(String formatString) {
    set("formatString", formatString);
  }

  public void setHierarchy(String hierarchy) {
    set("hierarchy", hierarchy);
  }

  public void setLevel(String level) {
    set("level", level);
  }

  public void setName(String name) {
    set("name", name);
  }
}
