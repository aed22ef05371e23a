/*
 * Spring application context for a plugin that loads its bean definitions from the class path and
 * can also resolve "plugin:" locations to files under the plugin directory. The constructor builds
 * the context without refreshing, checks the directory and sets the class loader, and only then
 * refreshes, so pluginPath is in place before any bean definition is loaded.
 */
package com.calrodor.analyzer.content;

import java.io.File;
import java.io.Serializable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.StandardChartTheme;
import org.springframework.beans.BeansException;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class PluginContext extends ClassPathXmlApplicationContext implements Serializable{
  
  
  private static final long serialVersionUID = 196275945427943137L;

  private String pluginPath;
  
  public PluginContext(final String pluginPath, String [] configLocations) throws BeansException{
    // Passing false defers refresh(), so that pluginPath and the class loader are set before bean
    // definitions are read.
    super(configLocations,false);
      
    this.pluginPath=pluginPath;
 
    File pluginDir = new File(pluginPath);
    if(!pluginDir.isDirectory()) {
      throw new IllegalStateException("Unable to load plugin Spring context.  Invalid plugin path: "+pluginDir.getAbsolutePath());
    }
    
    //  set this inside ctor, we wont have BeanFactory until refresh() called
    setClassLoader( this.getClass().getClassLoader() );
    
    // The context was created without refreshing, so refresh it now
    refresh();
    
    // Use the legacy JFreeChart theme
    ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
    
  }
  
  
  @Override
  protected Resource getResourceByPath(String location) {
      
      // Only locations starting with "plugin:" are handled here; for example "plugin:beans.xml"
      // becomes the file beans.xml under pluginPath, and a missing file fails with
      // IllegalStateException instead of falling back to the parent lookup.
      if (location.indexOf("plugin:") == 0) {
          
          String filename = location.substring("plugin:".length());
          
          File file = new File(pluginPath,filename);
          if(file.exists()) {  return new FileSystemResource(file);  }
          else  { throw new IllegalStateException("Unable to load plugin resource: "+file.getAbsolutePath()); }
      }

      return super.getResourceByPath(location);
  }  
  

  
}
