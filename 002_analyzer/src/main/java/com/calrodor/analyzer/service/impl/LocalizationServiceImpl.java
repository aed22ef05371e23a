/*
 * Supplies localized text from the plugin's messages bundle: single keys formatted with
 * MessageFormat, templates whose @{key} placeholders are replaced from the bundle, and the whole
 * bundle as a JSON string. Every method loads the bundle again through the injected AppContext,
 * which must be set first.
 */
package com.calrodor.analyzer.service.impl;

import com.calrodor.analyzer.content.AnalyzerContentGenerator;
import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.LocalizationService;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.pentaho.platform.api.engine.IPluginResourceLoader;

public class LocalizationServiceImpl implements LocalizationService {

   /**
    * Matches @{key}, where the key is made of letters, digits, underscores and dots.
    */
   private Pattern placeholderPattern = Pattern.compile("@\\{([\\w\\.]+)\\}");
   private AppContext appContext;

   public String translateTemplate(String s) {
      ResourceBundle msg = getBundle();
      Matcher m = placeholderPattern.matcher(s);
      StringBuffer sb = new StringBuffer();

      while (m.find()) {
         String match = m.group();
         // The key is the match without its leading @{ and trailing }. quoteReplacement keeps $
         // and backslashes in messages literal, and an unknown key makes ResourceBundle throw
         // MissingResourceException.
         m.appendReplacement(sb, Matcher.quoteReplacement(msg.getString(match.substring(2, match.length() - 1))));
      }
      m.appendTail(sb);

      return sb.toString();
   }

   public ResourceBundle getBundle() {
      ResourceBundle msg = appContext.getResLoader().getResourceBundle( LocalizationServiceImpl.class, "resources/messages");
      String cache = appContext.getProperty("localizationService.cache.resource.bundle");
      // The cache is cleared after loading, so the returned bundle is still used but the next call
      // reads the files again.
      if(cache != null && cache.equals("false")) ResourceBundle.clearCache();
      return msg;
   }

   public String getString(String key, Object... args) {
      ResourceBundle resources = getBundle();
      String pattern = resources.getString(key);
      // MessageFormat treats single quotes and braces in the pattern as syntax.
      return MessageFormat.format(pattern, args);
   }

   public String getTemplate(String data, boolean translate) {
      IPluginResourceLoader resLoader = appContext.getResLoader();

      String file = null;
      try {
         // Template paths are resolved under templates/ relative to AnalyzerContentGenerator's
         // class.
         file = resLoader.getResourceAsString(AnalyzerContentGenerator.class, "templates/" + data);
         if (translate) {
            file = translateTemplate(file);
         }
         return file;
      }
      catch (UnsupportedEncodingException e) {
         throw new RuntimeException(e.toString(), e);
      }
   }

   public void setCVAppContext(AppContext application) {
      this.appContext = application;
   }

   public String getJSONBundle() {
      JSONObject json = new JSONObject();
      try {
         ResourceBundle bundle = getBundle();
         for (String key : bundle.keySet()) {
            json.put(key, bundle.getString(key));
         }

      } catch(Exception e) {
         throw new RuntimeException(e.toString(), e);
      }

      return json.toString();
   }

}
