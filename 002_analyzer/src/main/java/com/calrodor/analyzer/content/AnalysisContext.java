package com.calrodor.analyzer.content;

import java.sql.SQLException;
import java.util.UUID;

import mondrian.xmla.XmlaHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IConnectionUserRoleMapper;
import org.pentaho.platform.api.engine.PentahoAccessControlException;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.plugin.action.olap.PlatformXmlaExtra;
import org.olap4j.OlapConnection;
import org.olap4j.OlapException;

public class AnalysisContext {

  private static final Log logger = LogFactory.getLog(AnalysisContext.class);

  String catalog;

  private String key;
  private OlapConnection connection;
  private final String id = UUID.randomUUID().toString();
  private volatile boolean cancelled;

  /**
   * The key joins catalog, mapped roles and schema name with "~". Catalog "Sales", roles A and B and
   * schema "SalesSchema" give "ANALYZER~Sales~A~B~SalesSchema".
   */
  public AnalysisContext(String catalog, OlapConnection connection) {
    this.catalog = catalog;
    this.connection = connection;

    StringBuffer buff = new StringBuffer();
    buff.append("ANALYZER~");
    buff.append(catalog);

    try {
      if (PentahoSystem.getObjectFactory().objectDefined("Mondrian-UserRoleMapper")) {
        IConnectionUserRoleMapper jdni = (IConnectionUserRoleMapper) PentahoSystem.get(IConnectionUserRoleMapper.class, "Mondrian-UserRoleMapper", null);
        if (jdni != null) {
          String[] userRoles = jdni.mapConnectionRoles(PentahoSessionHolder.getSession(), catalog);
          if ((userRoles != null) && (userRoles.length > 0)) {
            for (String roleId : userRoles) {
              buff.append("~").append(roleId);
            }
          }
        }
      }
    } catch (PentahoAccessControlException ex) {
      // An access-control failure is only logged, and the key is then built without roles.
      logger.error(ex.toString(), ex);
    }

    // The connection must be non-null, since its schema name ends every key.
    try {
      buff.append("~").append(connection.getOlapSchema().getName());
    } catch (OlapException e) {
      throw new RuntimeException(e);
    }
    this.key = buff.toString();

  }

  public String getKey() {
    return this.key;
  }

  public String getCatalog() {
    return catalog;
  }

  /**
   * The same connection as getOlapConnection; as a java.sql.Connection it also runs DRILLTHROUGH
   * statements.
   */
  public OlapConnection getConnection() {
    return connection;
  }

  public OlapConnection getOlapConnection() {
    return connection;
  }

  /**
   * Identifies this context among the running requests.
   */
  public String getId() {
    return id;
  }

  /**
   * Whether the connection is served by the engine itself, which shows in its extras.
   */
  public boolean isMondrian() {
    return getXmlaExtra() != null;
  }

  /**
   * The engine's extras of the connection, or null when the connection has none.
   */
  public XmlaHandler.XmlaExtra getXmlaExtra() {
    try {
      return PlatformXmlaExtra.unwrapXmlaExtra(connection);
    } catch (SQLException e) {
      return null;
    }
  }

  /**
   * Marks the context cancelled; its running statement is cancelled by the request. The
   * connection is released by the next cleanup.
   */
  public void cancel() {
    cancelled = true;
  }

  /**
   * Releases the connection of a cancelled context. A finished context that was not cancelled
   * keeps its connection until it is disposed, as its result may still be read.
   */
  public void cleanup() {
    if (cancelled) {
      close();
    }
  }

  /**
   * Closes the connection; closing a closed connection does nothing (java.sql.Connection.close).
   */
  public void close() {
    try {
      connection.close();
    } catch (SQLException e) {
      logger.error(e.toString(), e);
    }
  }

  public void dispose() {
    close();
  }


}
