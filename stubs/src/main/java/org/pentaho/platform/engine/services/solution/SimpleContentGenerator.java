// Stand-in for the BI server's API: a content generator that writes to the stream of its "response" content item.
package org.pentaho.platform.engine.services.solution;

import java.io.OutputStream;

import org.pentaho.platform.api.repository.IContentItem;

public abstract class SimpleContentGenerator extends BaseContentGenerator {

  public void createContent() throws Exception {
    IContentItem contentItem = outputHandler.getOutputContentItem("response", "content", instanceId, getMimeType());
    createContent(contentItem.getOutputStream(itemName));
  }

  public abstract void createContent(OutputStream out) throws Exception;

  public abstract String getMimeType();
}
