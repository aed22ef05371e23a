// Stand-in for the BI server's API: one output of a content generator.
package org.pentaho.platform.api.repository;

import java.io.OutputStream;

public interface IContentItem {
  OutputStream getOutputStream(String actionName);
  void setMimeType(String mimeType);
  String getMimeType();
  void setName(String name);
}
