/*
 * Resolves XPath prefixes and namespace URIs through a caller-supplied map. The map is held by
 * reference, so later changes to it show through. Reverse lookups scan every entry.
 */
package com.calrodor.analyzer.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Resolves XPath prefixes through a map of prefix to namespace URI.
 */
public class XPathNamespaceContext implements NamespaceContext {

  private final Map<String, String> namespaces;

  public XPathNamespaceContext(Map<String, String> namespaces) {
    this.namespaces = namespaces;
  }

  @Override
  public String getNamespaceURI(String prefix) {
    String uri = namespaces.get(prefix);
    // An unknown prefix gives the empty no-namespace URI instead of null.
    return uri == null ? XMLConstants.NULL_NS_URI : uri;
  }

  @Override
  public String getPrefix(String namespaceURI) {
    for (Map.Entry<String, String> entry : namespaces.entrySet()) {
      // When several prefixes share a URI, the first one in the map's iteration order wins.
      if (entry.getValue().equals(namespaceURI)) {
        return entry.getKey();
      }
    }
    return null;
  }

  @Override
  public Iterator<String> getPrefixes(String namespaceURI) {
    String prefix = getPrefix(namespaceURI);
    // Yields at most one prefix: the same one getPrefix finds.
    return prefix == null ? Collections.<String>emptyIterator() : Collections.singleton(prefix).iterator();
  }
}
