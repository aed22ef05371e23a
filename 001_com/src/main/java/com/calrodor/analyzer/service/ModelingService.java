package com.calrodor.analyzer.service;

import com.calrodor.analyzer.service.model.ModelSource;

import org.pentaho.agilebi.modeler.models.annotations.ModelAnnotationGroup;
import org.w3c.dom.Document;

/**
 * Applies model annotations to a schema document and saves annotated models.
 */
public interface ModelingService {

  ModelSource applyAnnotations(Document mondrianModel, ModelAnnotationGroup annotationGroup);

  boolean saveModel(String domainId, String modelId, ModelAnnotationGroup annotations, boolean useExitingSchema);
}
