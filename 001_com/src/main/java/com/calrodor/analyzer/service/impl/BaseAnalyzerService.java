/*
 * Opens Mondrian analysis connections for Analyzer services and flushes a connection's cached
 * schema. Subclasses decide how a connection is built by implementing createConnection.
 * getConnection and clearMondrianCache both go through that method, so each call builds a fresh
 * AnalysisContext. The app and localization services are set through setters for subclasses to
 * use.
 */
package com.calrodor.analyzer.service.impl;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.service.MondrianConnectionService;

import mondrian.xmla.XmlaHandler;

import org.olap4j.OlapException;
import org.pentaho.platform.api.engine.ILogger;
import org.pentaho.platform.util.logging.SimpleLogger;

/**
 * This class implements base methods for Analyzer services.
 */
public abstract class BaseAnalyzerService implements MondrianConnectionService {

    AppContext appContext;
    LocalizationService localizationService;

    /**
     * Builds a new AnalysisContext for the given id; getConnection and clearMondrianCache both
     * depend on it.
     */
    protected abstract AnalysisContext createConnection(String connectionId);
    
    private static ILogger logger = new SimpleLogger(BaseAnalyzerService.class.getName());
    
    public AnalysisContext getConnection(String connectionId) {
        return createConnection(connectionId);
    }

    /**
     * Clear the Mondrian schema cache for connection based on passed in connectionName
     * 
     * @param connectionName
     */
    public void clearMondrianCache(String connectionName) {
        // The context is opened only for this flush and is closed in the finally block, whether or
        // not the flush succeeds.
        AnalysisContext content = createConnection(connectionName);
        try {
            XmlaHandler.XmlaExtra xmlaExtra = content.getXmlaExtra();
            // A context without XmlaExtra support is closed without flushing anything.
            if (xmlaExtra != null) {
                xmlaExtra.flushSchemaCache(content.getOlapConnection());
            }
        } catch (OlapException e) {
            // Wraps the checked OlapException so that callers of this void method see an unchecked
            // failure.
            throw new RuntimeException(e);
        } finally {
            content.close();
        }
    }

    public void setCVAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    public void setLocalizationService(LocalizationService localizationService) {
        this.localizationService = localizationService;
    }

}
