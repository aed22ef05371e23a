// Stand-in for the BI server's API: the escaping of repository file names ("%" hex escapes).
package org.pentaho.platform.repository;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs of "%" escapes are joined as bytes and decoded as UTF-8, so "%C3%A9" gives "é"; a "%"
 * without two more characters after it stays as it is.
 */
public class RepositoryFilenameUtils {
  public static String unescape(String name) {
    if (name == null) {
      return null;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c == '%' && i + 2 < name.length()) {
        out.write(Integer.parseInt(name.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
      }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
