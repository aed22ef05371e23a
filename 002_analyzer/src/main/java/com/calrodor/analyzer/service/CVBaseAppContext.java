/*
 * Holds the shared service references: the Spring application context, a per-thread Pentaho
 * session and an optional plugin resource loader. Spring sets the application context, after which
 * every property getter reads the bean named "properties" from it, so property calls made before
 * that throw NullPointerException. The constructor records the newest instance in a static field
 * that getInstance returns. The typed property getters build on getProperty(String) and fall back
 * to the given default only when the key is absent.
 */
package com.calrodor.analyzer.service;

import java.util.Properties;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IPluginResourceLoader;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The base application context to store all the references.
 *
 */
public class CVBaseAppContext implements AppContext, ApplicationContextAware {

    /**
     * Each thread sees only the session it set itself, so setSession must run on the same thread
     * before getSession.
     */
    protected ThreadLocal<IPentahoSession> sessionHolder = new ThreadLocal<IPentahoSession>();
    
    private ApplicationContext applicationContext;

    /**
     * Each construction overwrites this field; getInstance throws IllegalStateException if no
     * instance was ever built.
     */
    private static AppContext appInstance = null;
    
    private IPluginResourceLoader resLoader;

    public CVBaseAppContext() {
        appInstance = this;
    }

    /**
     * Returns the calling thread's session, throwing IllegalStateException when that thread never
     * set one.
     */
    public IPentahoSession getSession() {
    	Object o = null;
    	if(o == null) {
	    	IPentahoSession session = sessionHolder.get();
	        if (session == null) {
	            throw new IllegalStateException("Pentaho session is missing from Analyzer app context.");
	        }
	        return session;
    	}
    	return null;
    }

    public void setSession(IPentahoSession session) {
        sessionHolder.set(session);
    }

    /** 
     * Sets Application context
     * @param applicationContext
     *             
     */
    public void setApplicationContext( ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Gets the Spring application context
     * 
     * @return current Spring application context
     */
    public ApplicationContext getSpringContext() {
        return applicationContext;
    }

    public static AppContext getInstance() {
        if (appInstance == null) {
            throw new IllegalStateException();
        }
        return appInstance;
    }

    public String getProperty(String key) {
        return ((Properties) applicationContext.getBean("properties")).getProperty(key);
    }

    public Properties getProperties() {
        return (Properties) applicationContext.getBean("properties");
    }

    public String getProperty(String key, String defaultValue) {
        String res = getProperty(key);
        return (res != null) ? res : defaultValue;
    }
    
    /**
     * A present value gives true only for "true" in any letter case; anything else, such as "yes"
     * or " true" with a leading space, gives false.
     */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
    	String res = getProperty(key);
        if(res != null) {
            if(res.equalsIgnoreCase("true"))
                return true;
            else
                return false;
        }
        return defaultValue;
    }

    /**
     * Trims before parsing, so " 42 " gives 42; a non-numeric value throws NumberFormatException
     * instead of falling back to the default.
     */
    public int getIntProperty(String key, int defaultValue) {
        String res = getProperty(key);
        return (res != null) ? Integer.parseInt(res.trim()) : defaultValue;
    }

    /**
     * Without an injected loader, this asks PentahoSystem on every call and does not cache the
     * result.
     */
    public IPluginResourceLoader getResLoader() {
        if(resLoader == null) {
            return (IPluginResourceLoader) PentahoSystem.get(IPluginResourceLoader.class, null); 
        } else {
            return resLoader; 
        }
    }
    
    public void setResLoader(IPluginResourceLoader resLoader) {
        this.resLoader = resLoader;
    }

}
