// Stand-in for the BI server's API: unique ids.
package org.pentaho.platform.util;

import java.util.UUID;

public class UUIDUtil {
  public static String getUUIDAsString() {
    return UUID.randomUUID().toString();
  }
}
