// Stand-in for the BI server's API: a file to import into the repository.
package org.pentaho.platform.plugin.services.importer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Values go in only through the Builder, and build() hands back the same bundle each time; only
 * input, path, name and charSet can be read back here, so mime, overwriteFile and params are
 * stored but never read.
 */
public class RepositoryFileImportBundle {
  private InputStream input;
  private String path;
  private String name;
  private String charSet;
  private String mime;
  private boolean overwriteFile;
  private final Map<String, String> params = new HashMap<String, String>();

  public InputStream getInputStream() { return input; }
  public String getPath() { return path; }
  public String getName() { return name; }
  public String getCharSet() { return charSet; }

  public static class Builder {
    private final RepositoryFileImportBundle bundle = new RepositoryFileImportBundle();

    public Builder input(InputStream input) { bundle.input = input; return this; }
    public Builder path(String path) { bundle.path = path; return this; }
    public Builder name(String name) { bundle.name = name; return this; }
    public Builder charSet(String charSet) { bundle.charSet = charSet; return this; }
    public Builder overwriteFile(boolean overwrite) { bundle.overwriteFile = overwrite; return this; }
    public Builder mime(String mime) { bundle.mime = mime; return this; }
    public Builder withParam(String key, String value) { bundle.params.put(key, value); return this; }
    public RepositoryFileImportBundle build() { return bundle; }
  }
}
