package com.calrodor.analyzer.service;

import java.util.Properties;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IPluginResourceLoader;
import org.springframework.context.ApplicationContext;

/**
 * The common base interface to store all the references.
 *
 */
public interface AppContext {

    /**
     * Gets the current session
     * 
     * @return current session
     */
    public IPentahoSession getSession();

    /**
     * Sets the current session
     * 
     * @param session
     *            the session
     */
    public void setSession(IPentahoSession session);

    /**
     * Gets the Spring application context
     * 
     * @return current Spring application context
     */
    public ApplicationContext getSpringContext();
    
    /**
    * Gets the property
    * 
    * @param key
    *            Property key
    * @return property value if exist, null,
    *         otherwise.
    */
    public String getProperty(String key);

    /**
    * Gets all the properties
    * @return the properties
    */
    public Properties getProperties();

    /**
    * Gets the property
    * 
    * @param key
    *            Property key
    * @param defaultValue
    *            Default value for property
    * @return property value if exist, defaultValue,
    *         otherwise.
    */
    public String getProperty(String key, String defaultValue);

    /**
     * Gets the <code>IPluginResourceLoader</code>
     * 
     * @return current <code>IPluginResourceLoader</code>
     */
    public IPluginResourceLoader getResLoader();
    
    /**
    * Gets the property
    * 
    * @param key
    *            Property key
    * @param defaultValue
    *            Default value for property
    * @return property value if exist, defaultValue,
    *         otherwise.
    */
    public boolean getBooleanProperty(String key, boolean defaultValue);

    /**
    * Gets the property as an int
    *
    * @param key
    *            Property key
    * @param defaultValue
    *            Default value for property
    * @return property value if exist, defaultValue,
    *         otherwise.
    */
    public int getIntProperty(String key, int defaultValue);

}
