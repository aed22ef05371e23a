// Stand-in for the BI server's API: security questions answered from the session's roles.
package org.pentaho.platform.engine.security;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.StandaloneSession;

public class SecurityHelper {
  public static final String ADMINISTRATOR_ROLE = "Administrator";
  private static final SecurityHelper instance = new SecurityHelper();

  public static SecurityHelper getInstance() {
    return instance;
  }

  public static boolean isPentahoAdministrator(IPentahoSession session) {
    return session instanceof StandaloneSession
        && ((StandaloneSession) session).getRoles().contains(ADMINISTRATOR_ROLE);
  }
}
