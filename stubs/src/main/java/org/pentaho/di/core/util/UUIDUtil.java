// Stand-in for the data-integration library: unique ids.
package org.pentaho.di.core.util;

import java.util.UUID;

public class UUIDUtil {
  public static String getUUIDAsString() {
    return UUID.randomUUID().toString();
  }
}
