package com.calrodor.analyzer.service.impl;

import com.calrodor.analyzer.content.ReportContent;
import com.calrodor.analyzer.service.CVAppContext;
import com.calrodor.analyzer.service.LocalizationService;

import mondrian.xmla.XmlaHandler;

import org.olap4j.OlapException;
import org.pentaho.platform.api.engine.ILogger;
import org.pentaho.platform.util.logging.SimpleLogger;

/**
 * This class implements base methods for Analyzer services.
 */
public abstract class BaseAnalyzerService {

    CVAppContext appContext;
    LocalizationService localizationService;

    /**
     * Each call opens a new connection, and the caller is responsible for closing it.
     */
    protected abstract ReportContent createConnection(String connectionId);
    
    private static ILogger logger = new SimpleLogger(BaseAnalyzerService.class.getName());
    
    public ReportContent getConnection(String connectionId) {
        return createConnection(connectionId);
    }

    /**
     * Clear the Mondrian schema cache for connection based on passed in connectionName
     * 
     * @param connectionName
     */
    public void clearMondrianCache(String connectionName) {
        ReportContent content = createConnection(connectionName);
        try {
            // When the connection exposes no XmlaExtra, nothing is flushed and the connection is
            // just closed.
            XmlaHandler.XmlaExtra xmlaExtra = content.getXmlaExtra();
            if (xmlaExtra != null) {
                xmlaExtra.flushSchemaCache(content.getOlapConnection());
            }
        } catch (OlapException e) {
            // OlapException is rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
        content.close();
    }

    public void setCVAppContext(CVAppContext appContext) {
        this.appContext = appContext;
    }

    public void setLocalizationService(LocalizationService localizationService) {
        this.localizationService = localizationService;
    }

}
