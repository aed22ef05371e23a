// Stand-in for the BI server's API: a file or folder of the unified repository.
package org.pentaho.platform.api.repository2.unified;

import java.io.Serializable;

public class RepositoryFile implements Serializable {
  private static final long serialVersionUID = 1L;
  private Serializable id;
  private String path;
  private String name;
  private String title;
  private String description;
  private boolean folder;
  private boolean versioned;

  public Serializable getId() { return id; }
  public String getPath() { return path; }
  public String getName() { return name; }
  public String getTitle() { return title; }
  public String getDescription() { return description; }

  public static class Builder {
    private final RepositoryFile file = new RepositoryFile();

    public Builder(String name) {
      file.name = name;
    }

    public Builder(RepositoryFile other) {
      file.id = other.id;
      file.path = other.path;
      file.name = other.name;
      file.title = other.title;
      file.description = other.description;
      file.folder = other.folder;
      file.versioned = other.versioned;
    }

    public Builder id(Serializable id) { file.id = id; return this; }
    public Builder path(String path) { file.path = path; return this; }
    public Builder folder(boolean folder) { file.folder = folder; return this; }
    public Builder versioned(boolean versioned) { file.versioned = versioned; return this; }
    /**
     * Here and in description the locale argument is ignored and only one value is kept, whereas
     * the library's builder keeps a value per locale.
     */
    public Builder title(String locale, String title) { file.title = title; return this; }
    public Builder description(String locale, String description) { file.description = description; return this; }

    public RepositoryFile build() {
      RepositoryFile built = new Builder(file).file;
      return built;
    }
  }
}
