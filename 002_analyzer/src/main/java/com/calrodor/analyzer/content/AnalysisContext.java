package com.calrodor.analyzer.content;

import mondrian.olap.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IConnectionUserRoleMapper;
import org.pentaho.platform.api.engine.PentahoAccessControlException;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;

public class AnalysisContext {

  private static final Log logger = LogFactory.getLog(AnalysisContext.class);

  String catalog;

  private String key;
  private Connection connection;

  /**
   * The key joins catalog, mapped roles and schema id with "~". Catalog "Sales", roles A and B and
   * schema id 7 give "ANALYZER~Sales~A~B~7".
   */
  public AnalysisContext(String catalog, Connection connection) {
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

    // The connection must be non-null, since its schema id ends every key.
    buff.append("~").append(connection.getSchema().getId());
    this.key = buff.toString();

  }

  public String getKey() {
    return this.key;
  }

  public String getCatalog() {
    return catalog;
  }

  public Connection getConnection() {
    return connection;
  }


}
