/*
 * Builds an XML description of a saved report's parameters and writes it to the output stream.
 * writeParameters loads the report definition and a connection from the repository file, then
 * appends to a single parameters root. In order, it adds one parameter per filter (two for range
 * filters), a fixed ReportFormatType parameter, and an output-parameter for each attribute
 * followed by each measure. The three create methods only build elements in the given document;
 * writeParameters alone attaches them and closes the report connection when done.
 */
package com.calrodor.analyzer.content.controller;

import com.calrodor.analyzer.content.AnalysisContext;
import com.calrodor.analyzer.report.FilterDefinition;
import com.calrodor.analyzer.report.ReportDefinition;
import com.calrodor.analyzer.report.mdx.MDXParseUtil;
import com.calrodor.analyzer.schema.report.Attribute;
import com.calrodor.analyzer.schema.report.Measure;
import com.calrodor.analyzer.schema.report.PredicateOperatorEnum;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.util.xml.dom4j.XmlDom4JHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ParameterXmlContentGenerator extends AnalyzerContentController {

  /**
   * Namespace placed on every label attribute element, both for filter parameters and for the
   * ReportFormatType parameter.
   */
  private static final String PARAMETER_ATTRIBUTES_NAMESPACE = "http://reporting.pentaho.org/namespaces/engine/parameter-attributes/core";
  
  public ParameterXmlContentGenerator(RepositoryFile repositoryFile, IParameterProvider parameterProvider, IContentItem contentItem, OutputStream outputStream) {
    super(repositoryFile, parameterProvider, contentItem, outputStream);
  }

  public void writeParameters() throws ParserConfigurationException, TransformerException, IOException {
    
    // Loaded outside the try, so if loading fails there is no holder to close; once it succeeds,
    // the finally block closes its connection.
    ReportConnectionHolder reportHolder = loadReportContext(this.repositoryFile);
    
    try {
      
      ReportDefinition reportSpec = reportHolder.getReportDefinition();
      AnalysisContext parserCon = reportHolder.getConnection();
      
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBilder = docBuilderFactory.newDocumentBuilder();
      
      Document doc = docBilder.newDocument();
      
      Element rootElement = doc.createElement("parameters");
      doc.appendChild(rootElement);

      //
      // Custom filter parameters first
      //
      Map<String,FilterDefinition> fparams = reportSpec.getFilterDefinitions(parserCon);
      
      // Filter parameters appear in the iteration order of the map that getFilterDefinitions
      // returns.
      for(Map.Entry<String, FilterDefinition> entry : fparams.entrySet()) {
        FilterDefinition fd = entry.getValue();
        // Range filters need at least two values: the first becomes the _START parameter and the
        // second the _END one. For example, a NUMERIC_BETWEEN filter on field Sales with values 10
        // and 20 yields Sales_START holding 10 and Sales_END holding 20, with the same suffixes
        // added to the display names.
        if ((fd.getOperator() == PredicateOperatorEnum.BETWEEN) || (fd.getOperator() == PredicateOperatorEnum.NUMERIC_BETWEEN)) {
          // create two paramaters, a "start" and 'end" for the between/numeric between values
          List<String> rangeValues = new ArrayList<String>();
          rangeValues.add(fd.getValues().get(0));
          Element params = createParameterElement(fd.getFieldName() + "_START", fd.getValueType(), fd.getDisplayName() + "_START", rangeValues, doc);
          rootElement.appendChild(params);
          rangeValues = new ArrayList<String>();
          rangeValues.add(fd.getValues().get(1));
          params = createParameterElement(fd.getFieldName() + "_END", fd.getValueType(), fd.getDisplayName() + "_END", rangeValues, doc);
          rootElement.appendChild(params);
        } else {
          // Every other operator keeps all its values in one parameter named after the field.
          rootElement.appendChild(createParameterElement(fd.getFieldName(), fd.getValueType(), fd.getDisplayName(), fd.getValues(), doc));
        }
      }
      
      //
      // Add a reportformattype paramater. 
      rootElement.appendChild(createReportFormatParameter(doc));

      //
      // Metadata input fields next
      //
      for (Attribute a : reportSpec.getAttributes()) {
        // Attributes come before measures, each in the order the report definition returns them.
        rootElement.appendChild(this.createOutputParameter(a.getFormula(), doc));        
      }
      
      //
      // Measure fields last
      //
      for(Measure a : reportSpec.getMeasures()) {
        rootElement.appendChild(this.createOutputParameter(a.getFormula(), doc));
      }
      
      
      // Need to serialize the DOM to XML here
      StringBuffer xml = XmlDom4JHelper.docToString(doc);
      
      // The XML is written before the MIME type is set; when contentItem is null, only the body is
      // written.
      writeString(outputStream, xml.toString());
      if ( contentItem != null ) contentItem.setMimeType("text/xml");

    } finally {

      // Runs on success and on failure, releasing the connection held by the report holder.
      reportHolder.close();
      
    }
  }

  /**
   * Builds one parameter element with a label attribute and a values list where every value is
   * typed with fieldType and marked selected and non-null. A null or empty values list still
   * produces one value, the localized null caption, so the values list is never empty; that value
   * is also marked non-null.
   */
  private Element createParameterElement(String fieldName, String fieldType, String displayName, List<String> values, Document doc) {
    Element elem = doc.createElement("parameter");
    elem.setAttribute("name", fieldName);
    elem.setAttribute("type", fieldType);
    elem.setAttribute("parameter-group", "parameters");
    Element attElem = doc.createElement("attribute");
    attElem.setAttribute("namespace", PARAMETER_ATTRIBUTES_NAMESPACE);
    attElem.setAttribute("name", "label");
    attElem.setAttribute("value", displayName);
    elem.appendChild(attElem);
    
    // Add the values element
    Element vs = doc.createElement("values");
    elem.appendChild(vs);
    
    if ( values != null && values.size() > 0 ) {
      for(String v : values) {
        Element valueElement = doc.createElement("value");
        valueElement.setAttribute("type", fieldType);
        valueElement.setAttribute("value", v);
        valueElement.setAttribute("selected", "true");
        valueElement.setAttribute("null", "false");
        vs.appendChild(valueElement);
      }
    } else {
      // Add in "(Null)"
      Element valueElement = doc.createElement("value");
      valueElement.setAttribute("type", fieldType);
      valueElement.setAttribute("value", localizedMessages.getString("attributeNullValue"));
      valueElement.setAttribute("selected", "true");
      valueElement.setAttribute("null", "false");
      vs.appendChild(valueElement);
    }
    
    return elem;
  }
  
  /**
   * A fixed String parameter labelled Ignore Me, with an empty values list, placed between the
   * filter parameters and the output parameters.
   */
  private Element createReportFormatParameter(Document doc) {
    Element elem = doc.createElement("parameter");
    elem.setAttribute("name", "ReportFormatType");
    elem.setAttribute("type", "java.lang.String");
    elem.setAttribute("parameter-group", "parameters");
    Element attElem = doc.createElement("attribute");
    attElem.setAttribute("namespace", PARAMETER_ATTRIBUTES_NAMESPACE);
    attElem.setAttribute("name", "label");
    attElem.setAttribute("value", "Ignore Me");
    elem.appendChild(attElem);
    
    // Add the values element
    Element vs = doc.createElement("values");
    elem.appendChild(vs);
    
    return elem;
  }
  
  /**
   * The id keeps the full formula, so two fields whose base tokens match still get distinct ids as
   * long as their formulas differ.
   */
  private Element createOutputParameter(String formula, Document doc) {
    Element elem = doc.createElement("output-parameter");
    // Use the base token of the formula as the display name.
    elem.setAttribute("displayName", MDXParseUtil.getBaseToken(formula));
    elem.setAttribute("id", formula);
    return elem;
  }
}
