package com.calrodor.analyzer.service.model;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads values from a schema document.
 */
public class ModelDocumentHelper {

  /**
   * The name attribute of the first Schema element, or null when there is none.
   */
  public static String extractSchemaName(Document doc) {
    NodeList nodeList = doc.getElementsByTagName(AnalyzerConstants.SCHEMA_ELEMENT);
    if (nodeList.getLength() == 0) {
      return null;
    }
    return ((Element) nodeList.item(0)).getAttribute(AnalyzerConstants.NAME_ELEMENT_ATTRIBUTE);
  }
}
