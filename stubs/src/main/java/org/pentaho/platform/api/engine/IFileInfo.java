// Stand-in for the BI server's API: what the file browser shows of a file.
package org.pentaho.platform.api.engine;

public interface IFileInfo {
  void setAuthor(String author);
  void setDescription(String description);
  void setDisplayType(String displayType);
  void setTitle(String title);
}
