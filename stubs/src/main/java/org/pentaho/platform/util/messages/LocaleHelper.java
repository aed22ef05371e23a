// Stand-in for the BI server's API: the locale of the current request and the system encoding.
package org.pentaho.platform.util.messages;

import java.util.Locale;

public class LocaleHelper {
  private static final ThreadLocal<Locale> localeOverride = new ThreadLocal<Locale>();

  public static Locale getLocale() {
    Locale locale = localeOverride.get();
    return locale == null ? Locale.getDefault() : locale;
  }

  public static void setLocale(Locale locale) {
    localeOverride.set(locale);
  }

  public static String getSystemEncoding() {
    return "UTF-8";
  }

  /** Takes a locale such as "en_US" or "de" for the current thread; null or "" drops it. */
  public static void parseAndSetLocaleOverride(String localeString) {
    if (localeString == null || localeString.isEmpty()) {
      localeOverride.remove();
    } else {
      localeOverride.set(Locale.forLanguageTag(localeString.replace('_', '-')));
    }
  }
}
