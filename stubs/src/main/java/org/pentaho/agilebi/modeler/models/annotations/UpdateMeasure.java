// Stand-in for the modeller library: a model annotation of type UPDATE_MEASURE.
package org.pentaho.agilebi.modeler.models.annotations;

import org.pentaho.metadata.model.concept.types.AggregationType;

public class UpdateMeasure extends AnnotationType {
  public ModelAnnotation.Type getType() {
    return ModelAnnotation.Type.UPDATE_MEASURE;
  }

  public void setAggregationType(AggregationType aggregationType) {
    set("aggregationType", aggregationType);
  }

  public void setCaption(String caption) {
    set("caption", caption);
  }

  public void setCube(String cube) {
    set("cube", cube);
  }

  public void setFormat(String format) {
    set("format", format);
  }

  public void setMeasure(String measure) {
    set("measure", measure);
  }

  public void setName(String name) {
    set("name", name);
  }
}
