/*
 * Loads java.util.Properties either from a file or from a resource on the current thread's context
 * class loader. Both methods always return a non-null Properties object. A read error is logged
 * and whatever was loaded so far is returned; a missing resource gives an empty object and a
 * warning.
 */
package com.calrodor.analyzer.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gets property values from resources.
 * 
 *
 */
public class PropertiesLoader implements Serializable{

	private static final long serialVersionUID = -6967738593123377116L;
	
	static Log LOG = LogFactory.getLog(PropertiesLoader.class);
	
	/**
	 * Load properties and return a Properties object
	 * @param file
	 * @return
	 */
	public static Properties loadFromFile(final File file) {	
		
		final Properties properties = new Properties();		
		
		try {
			final BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
			try {
				properties.load(input);
			} finally {
				// Closing in finally releases the stream even when load fails midway, while the
				// IOException still reaches the outer catch.
				IOUtils.closeQuietly(input);			
			}
		} catch (IOException e) {
			LOG.error(e.getMessage() , e);
		}
				
		return properties;	
	}
		
	
	
	/**
	 * Load properties and return a Properties object
	 * @param resource
	 * @return
	 */
	public static Properties loadFromResource(final String resource) {
		
		Properties properties = null;
		
		final InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
		if (inputStream != null) {			
			properties = new Properties();
			
			try {
				
				try {
					properties.load(inputStream);
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			} catch (IOException e) {
				LOG.error(e.getMessage() , e);
			}			
		}		
		// Null here means the class loader found no such resource; a failed load leaves a
		// non-null, possibly partly filled object.
		if (properties == null) {
		  LOG.warn("Unable to load resource: " + resource);
		  properties = new Properties();
		}
		
		return properties;
	}	
	
}
