// Stand-in for the BI server's API: an action that writes to a stream.
package org.pentaho.platform.api.action;

import java.io.OutputStream;

public interface IStreamingAction extends IAction {
  String getMimeType(String streamPropertyName);
  void setOutputStream(OutputStream outputStream);
}
