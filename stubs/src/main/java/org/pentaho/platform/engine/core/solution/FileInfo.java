// Stand-in for the BI server's API: the file information a file-info provider fills.
package org.pentaho.platform.engine.core.solution;

import org.pentaho.platform.api.engine.IFileInfo;

public class FileInfo implements IFileInfo {
  private String author;
  private String description;
  private String displayType;
  private String title;

  public void setAuthor(String author) { this.author = author; }
  public void setDescription(String description) { this.description = description; }
  public void setDisplayType(String displayType) { this.displayType = displayType; }
  public void setTitle(String title) { this.title = title; }
  public String getAuthor() { return author; }
  public String getDescription() { return description; }
  public String getDisplayType() { return displayType; }
  public String getTitle() { return title; }
}
