// Stand-in for the BI server's API: an output handler whose content item writes to the stream the host hands in.
package org.pentaho.platform.engine.core.output;

import java.io.OutputStream;

import org.pentaho.platform.api.engine.IOutputHandler;
import org.pentaho.platform.api.repository.IContentItem;

public class SimpleOutputHandler implements IOutputHandler {
  private final SimpleContentItem contentItem;

  public SimpleOutputHandler(OutputStream out, boolean allowFeedback) {
    contentItem = new SimpleContentItem(out);
  }

  public IContentItem getOutputContentItem(String objectName, String contentName, String instanceId,
      String mimeType) {
    if (mimeType != null) {
      contentItem.setMimeType(mimeType);
    }
    return contentItem;
  }

  public IContentItem getOutputContentItem(String objectName, String contentName, String title,
      String instanceId, String mimeType) {
    return getOutputContentItem(objectName, contentName, instanceId, mimeType);
  }

  /** The content item, for the host to read the mime type that was set. */
  public IContentItem getContentItem() {
    return contentItem;
  }

  static class SimpleContentItem implements IContentItem {
    private final OutputStream out;
    private String mimeType;
    private String name;

    SimpleContentItem(OutputStream out) {
      this.out = out;
    }

    public OutputStream getOutputStream(String actionName) {
      return out;
    }

    public void setMimeType(String mimeType) {
      this.mimeType = mimeType;
    }

    public String getMimeType() {
      return mimeType;
    }

    public void setName(String name) {
      this.name = name;
    }
  }
}
