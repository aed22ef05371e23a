// Stand-in for the BI server's API: the mapping of a user's roles to a catalog's roles.
package org.pentaho.platform.api.engine;

public interface IConnectionUserRoleMapper {
  String[] mapConnectionRoles(IPentahoSession session, String catalog);
}
