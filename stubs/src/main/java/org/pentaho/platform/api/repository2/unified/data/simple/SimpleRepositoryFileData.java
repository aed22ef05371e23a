// Stand-in for the BI server's API: the content of a repository file.
package org.pentaho.platform.api.repository2.unified.data.simple;

import java.io.InputStream;

public class SimpleRepositoryFileData {
  private final InputStream inputStream;
  private final String encoding;
  private final String mimeType;

  public SimpleRepositoryFileData(InputStream inputStream, String encoding, String mimeType) {
    this.inputStream = inputStream;
    this.encoding = encoding;
    this.mimeType = mimeType;
  }

  public InputStream getInputStream() { return inputStream; }
  public String getEncoding() { return encoding; }
  public String getMimeType() { return mimeType; }
}
