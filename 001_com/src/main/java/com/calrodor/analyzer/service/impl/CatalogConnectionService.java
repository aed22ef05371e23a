/*
 * Opens an olap4j connection for a catalog named by the connection id and wraps it in an
 * AnalysisContext. createConnection fills the base service's hook. It asks the host's catalog
 * service, under the current user's session, for its catalogs and takes the first one whose name
 * matches. It then opens a JDBC connection from that catalog's definition. Both an unknown id and
 * a failed connect end in a ServiceException that carries the id.
 */
package com.calrodor.analyzer.service.impl;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.service.ServiceException;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.olap4j.OlapConnection;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.plugin.action.mondrian.catalog.IMondrianCatalogService;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianCatalog;

/**
 * Opens the connection of a catalog known to the host's catalog service: the catalog's definition
 * goes into an olap4j URL, and the olap4j connection is wrapped in an AnalysisContext.
 */
public class CatalogConnectionService extends BaseAnalyzerService {

    /**
     * The catalog definition is appended as it is, so a definition D gives the URL
     * "jdbc:olap:Catalog=D".
     */
    static final String URL_PREFIX = "jdbc:olap:Catalog=";

    @Override
    protected AnalysisContext createConnection(String connectionId) {
        IPentahoSession session = PentahoSessionHolder.getSession();
        // The service is looked up on each call with the current session, so the catalogs listed
        // are those of the caller's session.
        IMondrianCatalogService catalogService = PentahoSystem.get(IMondrianCatalogService.class,
            "IMondrianCatalogService", session);
        for (MondrianCatalog catalog : catalogService.listCatalogs(session, false)) {
            // The match is exact and case-sensitive, and the loop returns at the first hit, so a
            // later catalog with the same name is never opened.
            if (catalog.getName().equals(connectionId)) {
                try {
                    // A SQLException from either opening the connection or unwrapping it to
                    // OlapConnection ends in the catch below.
                    OlapConnection connection = DriverManager.getConnection(URL_PREFIX + catalog.getDefinition())
                        .unwrap(OlapConnection.class);
                    return new AnalysisContext(connectionId, connection);
                } catch (SQLException e) {
                    throw new ServiceException(connectionId, e);
                }
            }
        }
        // No catalog matched, so this ServiceException has no cause.
        throw new ServiceException(connectionId);
    }
}
