// Stand-in for the plug-in core library: an error message with the application's name filled in.
package com.calrodor.plugin.core;

import java.text.MessageFormat;

public class ErrorMessageFormatter {
  public static String format(String message, String appName) {
    return message == null ? appName : MessageFormat.format(message.replace("'", "''"), appName);
  }

  public static String formatError(String message, String appName) {
    return "<html><body><p>" + format(message, appName) + "</p></body></html>";
  }
}
