// Stand-in for the BI server's API: the host's registry of plug-in content generators and beans.
package org.pentaho.platform.api.engine;

public interface IPluginManager {
  Object getBean(String id);
  boolean isBeanRegistered(String id);
  IContentGenerator getContentGenerator(String type, String perspectiveName);
}
