// Stand-in for the modeller library: a model annotation of type CREATE_CALCULATED_MEMBER.
package org.pentaho.agilebi.modeler.models.annotations;

public class CreateCalculatedMember extends AnnotationType {
  public ModelAnnotation.Type getType() {
    return ModelAnnotation.Type.CREATE_CALCULATED_MEMBER;
  }

  public void setCalculateSubtotals(boolean calculateSubtotals) {
    set("calculateSubtotals", calculateSubtotals);
  }

  public void setCaption(String caption) {
    set("caption", caption);
  }

  public void setCube(String cube) {
    set("cube", cube);
  }

  public void setDecimalPlaces(int decimalPlaces) {
    set("decimalPlaces", decimalPlaces);
  }

  public void setDescription(String description) {
    set("description", description);
  }

  public void setDimension(String dimension) {
    set("dimension", dimension);
  }

  public void setFormatCategory(String formatCategory) {
    set("formatCategory", formatCategory);
  }

  public void setFormatString(String formatString) {
    set("formatString", formatString);
  }

  public void setFormula(String formula) {
    set("formula", formula);
  }

  public void setInline(boolean inline) {
    set("inline", inline);
  }

  public void setName(String name) {
    set("name", name);
  }
}
