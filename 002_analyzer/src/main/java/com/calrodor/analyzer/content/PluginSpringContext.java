/*
 * Builds a Spring context that reads bean definitions from the classpath but resolves "plugin:"
 * paths against a folder on disk. The constructor checks that folder, sets the class loader and
 * only then refreshes, because loading beans needs both.
 */
package com.calrodor.analyzer.content;

import java.io.File;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class PluginSpringContext extends ClassPathXmlApplicationContext {

  private String pluginPath;

  public PluginSpringContext(String pluginPath, String[] locations) {
    // Passing false defers refresh until pluginPath is set, so no resource is resolved before
    // then.
    super(locations, false);
    this.pluginPath = pluginPath;
    File file = new File(this.pluginPath);
    if (!file.isDirectory()) {
      throw new IllegalStateException("Unable to load plugin Spring context.  Invalid plugin path: " + file.getAbsolutePath());
    }
    this.setClassLoader(getClass().getClassLoader());

    this.refresh();

  }

  @Override
  protected Resource getResourceByPath(String path) {
    // For example, "plugin:views/a.html" becomes the file views/a.html under pluginPath; any other
    // path goes to the default lookup.
    String PLUGIN_KEY = "plugin:";
    if (path.indexOf(PLUGIN_KEY) != 0)
      return super.getResourceByPath(path);

    String relPath = path.substring(PLUGIN_KEY.length());
    File file = new File(pluginPath, relPath);
    if (!file.exists()) {
      throw new IllegalStateException("Unable to load plugin resource: " + file.getAbsolutePath());
    }
    return new FileSystemResource(file);
  }


}
