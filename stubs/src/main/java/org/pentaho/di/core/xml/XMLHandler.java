// Stand-in for the data-integration library: an XML file read into a document.
package org.pentaho.di.core.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.platform.repository.solution.filebased.SolutionRepositoryVfsFileObject;
import org.w3c.dom.Document;

public class XMLHandler {
  public static Document loadXMLFile(SolutionRepositoryVfsFileObject file) throws KettleXMLException {
    try (InputStream in = file.getInputStream()) {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    } catch (Exception e) {
      throw new KettleXMLException(e);
    }
  }
}
