/*
 * Applies model annotation groups to a Mondrian schema document and wraps the result in a
 * ModelSource. If any annotation fails, a ModelAnnotationException carrying the first failed
 * annotation is thrown. saveModel builds a MondrianModelSource through createResult, attaches the
 * annotations and has the source import them into the domain.
 */
package com.calrodor.analyzer.service.impl;

import com.calrodor.analyzer.service.ModelAnnotationException;
import com.calrodor.analyzer.service.ModelingService;
import com.calrodor.analyzer.service.model.ModelDocumentHelper;
import com.calrodor.analyzer.service.model.ModelSource;
import com.calrodor.analyzer.service.model.ModelSourceFactory;
import com.calrodor.analyzer.service.model.MondrianModelSource;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.agilebi.modeler.models.annotations.ModelAnnotation;
import org.pentaho.agilebi.modeler.models.annotations.ModelAnnotationGroup;
import org.pentaho.metadata.repository.IMetadataDomainRepository;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.w3c.dom.Document;

public class RemoteModelingServiceFacadeImpl implements ModelingService {
    
    private static Log log = LogFactory.getLog(RemoteModelingServiceFacadeImpl.class);

    @Override
    public ModelSource applyAnnotations(Document mondrianModel, ModelAnnotationGroup annotationGroup) {
        // The two-argument call always applies with rollBackOnFailure set to true.
        return applyAnnotations(mondrianModel, annotationGroup, true);
    }
    
    public ModelSource applyAnnotations(Document mondrianModel, ModelAnnotationGroup annotationGroup, boolean rollBackOnFailure) {
        return this.applyAnnotationsOnMondrianModel(mondrianModel, annotationGroup, rollBackOnFailure);
    }
    
    @SuppressWarnings("unchecked")
    private ModelSource applyAnnotationsOnMondrianModel (Document mondrianModel, ModelAnnotationGroup annotationGroup, boolean rollBackOnFailure) {
        List<ModelAnnotation> failed = null;

        try {
            // The group is applied, and its FAILED list checked, only when rollBackOnFailure is
            // true; otherwise control goes straight to building the source.
            if (rollBackOnFailure) {
                failed = (List<ModelAnnotation>) annotationGroup.applyAnnotations(mondrianModel)
                        .get(ModelAnnotationGroup.ApplyStatus.FAILED);
            }
        } catch (Exception e) {
            // Any error raised while applying is rethrown wrapped as a ModelAnnotationException.
            throw new ModelAnnotationException(e);
        }

        if ((failed != null) && (failed.size() > 0)) {
            ModelAnnotationException ex = new ModelAnnotationException("Unable to apply model change");
            // Only the first failed annotation is attached to the exception, even if several
            // annotations failed.
            ex.setAnnotation(failed.get(0));
            throw ex;
        }

        // The source is located by the schema name taken from the document, and it keeps the
        // annotation group for later use.
        ModelSource source = ModelSourceFactory.createSource(ModelDocumentHelper.extractSchemaName(mondrianModel));
        source.setAnnotationGroup(annotationGroup);
        return source;
    }
    
    @Override
    public boolean saveModel(String domainId, String modelId, ModelAnnotationGroup annotations, boolean useExitingSchema) {
        
        // When the existing schema is reused, the model id is replaced by the domain id before the
        // import.
        if (useExitingSchema) modelId = domainId;
        ModelSource model = createResult();        
        model.setAnnotationGroup(annotations);
        model.importAnnotations(domainId, modelId, useExitingSchema);
        
        // true is returned whenever importAnnotations completes; any exception from the import
        // propagates to the caller.
        return true;
    }
    
    /**
     * saveModel gets its source from this factory method, so the concrete ModelSource type can be
     * replaced by overriding it.
     */
    ModelSource createResult() {
        return new MondrianModelSource();
    }

    protected IMetadataDomainRepository getIMetadataDomainRepository() {
        // Looks up the metadata domain repository from PentahoSystem, passing a null session.
        return PentahoSystem.get(IMetadataDomainRepository.class, null);
    }
    
    protected Log getLogger() {
        return log;
    }

}
