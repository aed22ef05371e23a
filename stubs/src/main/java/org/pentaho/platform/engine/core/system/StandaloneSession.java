// Stand-in for the BI server's API: a user session with a name, attributes and roles.
package org.pentaho.platform.engine.core.system;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.platform.api.engine.IPentahoSession;

public class StandaloneSession implements IPentahoSession {
  private final String id = UUID.randomUUID().toString();
  private final String name;
  private final List<String> roles;
  private final Map<String, Object> attributes = new HashMap<String, Object>();

  /**
   * Roles are handed in here, whereas the server's session takes no roles and gets them from its
   * security layer.
   */
  public StandaloneSession(String name, String... roles) {
    this.name = name;
    this.roles = Arrays.asList(roles);
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public List<String> getRoles() {
    return roles;
  }

  public Object getAttribute(String attributeName) {
    return attributes.get(attributeName);
  }

  public void setAttribute(String attributeName, Object value) {
    attributes.put(attributeName, value);
  }
}
