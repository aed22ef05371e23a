/*
 * Resolves user-facing text from the plugin's "resources/messages" bundle, which the plugin
 * resource loader on the AppContext supplies. Each lookup calls getBundle first, so setting the
 * cache property to "false" takes effect on the next call. Templates are read as strings from the
 * "templates/" folder, and can have their @{key} placeholders replaced from the bundle.
 * getJSONBundle turns the whole bundle into one flat JSON object for client code.
 */
package com.calrodor.analyzer.service.impl;

import com.calrodor.analyzer.content.AnalyzerContentGenerator;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.LocalizationService;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.pentaho.platform.api.engine.IPluginResourceLoader;

public class LocalizationServiceImpl implements LocalizationService, Serializable {

    private static final long serialVersionUID = 375526348881699576L;
    /**
     * Matches placeholders such as "@{report.title}", where the key is made of word characters and
     * dots.
     */
    private Pattern placeholderPattern = Pattern.compile("@\\{([\\w\\.]+)\\}");

    private AppContext appContext;

    @Override
    public String translateTemplate(String template) {
        ResourceBundle resources = getBundle();

        Matcher matcher = placeholderPattern.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // group() returns the whole match, so substring(2, length - 1) strips the "@{" and
            // "}"; "@{report.title}" gives the key "report.title". A key missing from the bundle
            // makes getString throw MissingResourceException.
            String key = matcher.group();
            // quoteReplacement keeps a "$" or "\" in the translated text literal instead of
            // treating it as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(resources.getString(key.substring(2, key.length() - 1))));
        }
        // Copies the text after the last placeholder; a template with no placeholders comes back
        // unchanged.
        matcher.appendTail(sb);
        return sb.toString();
    }
    
    @Override
    public ResourceBundle getBundle() {
        IPluginResourceLoader resLoader = appContext.getResLoader();
        ResourceBundle resourceBundle = resLoader.getResourceBundle(LocalizationServiceImpl.class, "resources/messages");
        String noCacheDebug = appContext.getProperty("localizationService.cache.resource.bundle");
        // clear the resource bundle cache when caching is switched off
        if (noCacheDebug != null && noCacheDebug.equals("false")) {
            // The cache is cleared after the bundle has been loaded, so this call returns the
            // loaded bundle and the next call loads the files again.
            ResourceBundle.clearCache();
        }
        return resourceBundle;
    }
    
    @Override
    public String getString(String key, Object... values) {
        // MessageFormat fills {0}, {1} and so on from values, and it also treats single quotes in
        // the message as escape characters.
        return MessageFormat.format(getBundle().getString(key), values);
    }

    @Override
    public String getTemplate(String templateName, boolean isTranslate) {
        IPluginResourceLoader resLoader = appContext.getResLoader();
        String template = null;

        try {
            // The path is resolved relative to AnalyzerContentGenerator's plugin, and isTranslate
            // decides whether the text is returned raw or with its @{key} placeholders replaced.
            template = resLoader.getResourceAsString(AnalyzerContentGenerator.class, "templates/" + templateName);
            if (isTranslate) {
                // Do replacement
                template = translateTemplate(template);
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString(), e);
        }
        return template;
    }

    public void setCVAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public String getJSONBundle() {
        JSONObject json = new JSONObject();
        try {
            ResourceBundle resourceBundle = getBundle();
            for (String key : resourceBundle.keySet()) {
                json.put(key, resourceBundle.getString(key));
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString(), e);
        }
        return json.toString();
    }
}
