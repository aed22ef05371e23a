// Stand-in for the BI server's API: the plug-in lifecycle calls of the host.
package org.pentaho.platform.api.engine;

public interface IPluginLifecycleListener {
  void init() throws PluginLifecycleException;
  void loaded() throws PluginLifecycleException;
  void unLoaded() throws PluginLifecycleException;
}
