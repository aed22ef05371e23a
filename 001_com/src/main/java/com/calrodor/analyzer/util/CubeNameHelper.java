package com.calrodor.analyzer.util;

import org.apache.commons.lang.StringUtils;

/**
 * Cube names in their MDX form ("[Sales]") and their plain form ("Sales"), plus the small string
 * checks and request-id forms the controllers use.
 */
public class CubeNameHelper {

  /**
   * "Sales" gives "[Sales]"; a name already in brackets is kept.
   */
  public static String toMdxName(String cubeName) {
    if (cubeName.startsWith("[") && cubeName.endsWith("]")) {
      return cubeName;
    }
    return "[" + cubeName.replace("]", "]]") + "]";
  }

  public static String formatCubeName(String cubeName) {
    return toMdxName(cubeName);
  }

  /**
   * "[Sales]" gives "Sales"; a plain name is kept.
   */
  public static String normalize(String cubeName) {
    if (cubeName != null && cubeName.startsWith("[") && cubeName.endsWith("]")) {
      return cubeName.substring(1, cubeName.length() - 1).replace("]]", "]");
    }
    return cubeName;
  }

  public static boolean isBlank(String value) {
    return StringUtils.isBlank(value);
  }

  public static boolean isEmpty(String value) {
    return StringUtils.isEmpty(value);
  }

  public static boolean isValidName(String name) {
    return !StringUtils.isBlank(name);
  }

  /**
   * The first 8 characters, enough to tell requests apart in a log line.
   */
  public static String shorten(String id) {
    return id.length() > 8 ? id.substring(0, 8) : id;
  }

  /**
   * The request id as sent to the client; null gives "".
   */
  public static String formatRequestId(String requestId) {
    return requestId == null ? "" : requestId;
  }

  /**
   * A request id from the client, keeping only the characters of an id (letters, digits, '-').
   */
  public static String sanitizeRequestId(String requestId) {
    return requestId == null ? null : requestId.replaceAll("[^A-Za-z0-9\\-]", "");
  }
}
