// Stand-in for the BI server's API: a user session with a name, an id, attributes and roles.
package org.pentaho.platform.api.engine;

public interface IPentahoSession {
  String getId();
  String getName();
  Object getAttribute(String name);
  void setAttribute(String name, Object value);
}
