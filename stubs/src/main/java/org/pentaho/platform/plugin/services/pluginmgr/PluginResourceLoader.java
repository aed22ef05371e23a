// Stand-in for the BI server's API: the loader of the plug-in's own resources, from the classpath.
package org.pentaho.platform.plugin.services.pluginmgr;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;
import org.pentaho.platform.api.engine.IPluginResourceLoader;
import org.pentaho.platform.util.messages.LocaleHelper;

public class PluginResourceLoader implements IPluginResourceLoader {

  public byte[] getResourceAsBytes(Class<?> pluginClass, String path) {
    // ClassLoader resources take no leading "/", so one is stripped. Only the classpath is
    // searched, and a missing resource or a read error gives null.
    try (InputStream in = pluginClass.getClassLoader().getResourceAsStream(path.replaceFirst("^/", ""))) {
      return in == null ? null : IOUtils.toByteArray(in);
    } catch (IOException e) {
      return null;
    }
  }

  public String getResourceAsString(Class<?> pluginClass, String path) throws UnsupportedEncodingException {
    byte[] bytes = getResourceAsBytes(pluginClass, path);
    return bytes == null ? null : new String(bytes, LocaleHelper.getSystemEncoding());
  }

  public ResourceBundle getResourceBundle(Class<?> pluginClass, String baseName) {
    return ResourceBundle.getBundle(baseName.replace('/', '.'), LocaleHelper.getLocale(), pluginClass.getClassLoader());
  }
}
