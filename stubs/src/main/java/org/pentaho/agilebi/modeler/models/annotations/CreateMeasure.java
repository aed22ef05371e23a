// Stand-in for the modeller library: a model annotation of type CREATE_MEASURE.
package org.pentaho.agilebi.modeler.models.annotations;

import org.pentaho.metadata.model.concept.types.AggregationType;

public class CreateMeasure extends AnnotationType {
  public ModelAnnotation.Type getType() {
    return ModelAnnotation.Type.CREATE_MEASURE;
  }

  public void setAggregateType(AggregationType aggregateType) {
    set("aggregateType", aggregateType);
  }

  public void setCube(String cube) {
    set("cube", cube);
  }

  public void setFormatString(String formatString) {
    set("formatString", formatString);
  }

  public void setLevel(String level) {
    set("level", level);
  }

  public void setMeasure(String measure) {
    set("measure", measure);
  }

  public void setName(String name) {
    set("name", name);
  }
}
