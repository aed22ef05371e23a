// Stand-in for the BI server's API: an XML document written out as text.
package org.pentaho.platform.util.xml.dom4j;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XmlDom4JHelper {
  public static StringBuffer docToString(Document document) {
    try {
      StringWriter writer = new StringWriter();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
      return writer.getBuffer();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
