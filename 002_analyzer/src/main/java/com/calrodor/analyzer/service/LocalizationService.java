/*
 * Declares lookups for localized strings, bundles and templates; getString takes a key plus format
 * arguments.
 */
package com.calrodor.analyzer.service;

import java.util.ResourceBundle;

public interface LocalizationService {

    public String translateTemplate(String template);

    public ResourceBundle getBundle();

    public String getJSONBundle();

    public String getTemplate(String url, boolean locale);

    public String getString(String key, Object... args);

}
