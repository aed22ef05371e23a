// Stand-in for the BI server's API: the check of a user's action permissions.
package org.pentaho.platform.api.engine;

public interface IAuthorizationPolicy {
  boolean isAllowed(String actionName);
}
