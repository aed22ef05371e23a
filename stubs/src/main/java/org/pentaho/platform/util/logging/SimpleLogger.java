// Stand-in for the BI server's API: a logger named after its owner.
package org.pentaho.platform.util.logging;

import org.pentaho.platform.api.engine.ILogger;

public class SimpleLogger implements ILogger {
  private final String name;

  public SimpleLogger(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
