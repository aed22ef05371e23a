// Stand-in for the BI server's API: the server's object factory.
package org.pentaho.platform.api.engine;

public interface IPentahoObjectFactory {
  boolean objectDefined(String key);
}
