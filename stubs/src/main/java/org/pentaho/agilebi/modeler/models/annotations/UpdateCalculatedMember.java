// Stand-in for the modeller library: a model annotation of type UPDATE_CALCULATED_MEMBER.
package org.pentaho.agilebi.modeler.models.annotations;

public class UpdateCalculatedMember extends CreateCalculatedMember {
  public ModelAnnotation.Type getType() {
    return ModelAnnotation.Type.UPDATE_CALCULATED_MEMBER;
  }

  public void setSourceCalculatedMeasure(String sourceCalculatedMeasure) {
    set("sourceCalculatedMeasure", sourceCalculatedMeasure);
  }
}
