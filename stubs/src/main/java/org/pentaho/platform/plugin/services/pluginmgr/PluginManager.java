// Stand-in for the BI server's API: the plug-in manager, handing out the content generators the
// host registered by id (a new instance for each request).
package org.pentaho.platform.plugin.services.pluginmgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.pentaho.platform.api.engine.IContentGenerator;
import org.pentaho.platform.api.engine.IPluginManager;

public class PluginManager implements IPluginManager {
  private final Map<String, Supplier<? extends IContentGenerator>> generators =
      new ConcurrentHashMap<String, Supplier<? extends IContentGenerator>>();

  public void addContentGenerator(String id, Supplier<? extends IContentGenerator> factory) {
    generators.put(id, factory);
  }

  public IContentGenerator getContentGenerator(String type, String perspectiveName) {
    Supplier<? extends IContentGenerator> factory = generators.get(type);
    return factory == null ? null : factory.get();
  }

  /** The host registers no beans of its own for the plug-in. */
  public Object getBean(String id) {
    return null;
  }

  public boolean isBeanRegistered(String id) {
    return false;
  }
}
