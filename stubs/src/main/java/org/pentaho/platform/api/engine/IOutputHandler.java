// Stand-in for the BI server's API: where a content generator writes its answer.
package org.pentaho.platform.api.engine;

import org.pentaho.platform.api.repository.IContentItem;

public interface IOutputHandler {
  IContentItem getOutputContentItem(String objectName, String contentName, String instanceId, String mimeType);
  IContentItem getOutputContentItem(String objectName, String contentName, String title, String instanceId,
      String mimeType);
}
