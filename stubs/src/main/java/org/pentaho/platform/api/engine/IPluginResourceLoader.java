// Stand-in for the BI server's API: the loader of a plug-in's own resources.
package org.pentaho.platform.api.engine;

import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

public interface IPluginResourceLoader {
  byte[] getResourceAsBytes(Class<?> pluginClass, String path);
  String getResourceAsString(Class<?> pluginClass, String path) throws UnsupportedEncodingException;
  ResourceBundle getResourceBundle(Class<?> pluginClass, String baseName);
}
