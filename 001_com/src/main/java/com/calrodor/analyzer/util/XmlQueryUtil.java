package com.calrodor.analyzer.util;

import com.calrodor.analyzer.xml.util.XMLUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlQueryUtil implements Serializable {

  private static final long serialVersionUID = -8853267662751504098L;

  /**
   * Parse the document in an {@link InputSource} with a namespace-aware parser and return the document.
   *
   * @param input the source to parse
   * @return the parsed document
   * @throws ParserConfigurationException if no parser can be created
   * @throws SAXException if the input is not well-formed
   * @throws IOException if the input cannot be read
   */
  public static Document parseXml(final InputSource input) throws ParserConfigurationException, SAXException, IOException {
    // A new builder is made on every call from the factory XMLUtil supplies.
    DocumentBuilderFactory factory = XMLUtil.getDocumentBuilderFactory();
    // Namespace awareness is required for XPath queries with namespace prefixes to match the
    // parsed elements.
    factory.setNamespaceAware(true);
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document doc = builder.parse(input);
    return doc;
  }

  public static Document parseXml(final String xml) throws ParserConfigurationException, SAXException, IOException {
    return parseXml(new InputSource(new StringReader(xml)));
  }


  /**
   * No namespace context is set, so prefixed names cannot be resolved. Unprefixed names match only
   * elements with no namespace.
   */
  public static NodeList evaluateNodes(final Document xmlSource, final String xpathExpression) throws XPathExpressionException {
    // Create a XPathFactory
    XPathFactory xFactory = XPathFactory.newInstance();

    // Create a XPath object
    XPath xpath = xFactory.newXPath();

    // Compile the XPath expression
    XPathExpression expr = xpath.compile(xpathExpression);

    // Run the query and get a nodeset
    NodeList result = (NodeList) expr.evaluate(xmlSource, XPathConstants.NODESET);

    return result;
  }

  public static NodeList evaluateNodes(final Document xmlSource, final String xpathExpression, final Map<String, String> namespaces) throws XPathExpressionException {
    // Create a XPathFactory
    XPathFactory xFactory = XPathFactory.newInstance();

    // Create a XPath object
    XPath xpath = xFactory.newXPath();

    // Maps the XPath prefixes to namespace URIs from the given map.
    xpath.setNamespaceContext(new XPathNamespaceContext(namespaces));

    // Compile the XPath expression
    XPathExpression expr = xpath.compile(xpathExpression);

    // Run the query and get a nodeset
    NodeList result = (NodeList) expr.evaluate(xmlSource, XPathConstants.NODESET);

    return result;
  }
}
