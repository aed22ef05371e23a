package com.calrodor.analyzer.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text forms for captions and file names.
 */
public class TextUtil {

  /**
   * Line breaks and tabs become spaces, so a caption stays on one line; null gives "".
   */
  public static String normalizeText(String text) {
    return text == null ? "" : text.replaceAll("[\\r\\n\\t]", " ");
  }

  /**
   * The name URL-encoded as UTF-8 (spaces as %20), for a download file name.
   */
  public static String encodeFileName(String name) {
    try {
      return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Characters not allowed in file names become '_'.
   */
  public static String toFileName(String title) {
    return title.replaceAll("[\\\\/:*?\"<>|]", "_");
  }
}
