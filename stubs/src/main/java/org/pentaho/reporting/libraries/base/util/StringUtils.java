// Stand-in for the reporting library's string helpers.
package org.pentaho.reporting.libraries.base.util;

public class StringUtils {
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }
}
