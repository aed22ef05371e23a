// Stand-in for the modeller library: a group of model annotations written as XML.
package org.pentaho.agilebi.modeler.models.annotations;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class ModelAnnotationGroupXmlWriter {
  private final ModelAnnotationGroup group;

  public ModelAnnotationGroupXmlWriter(ModelAnnotationGroup group) {
    this.group = group;
  }

  public String getXML() {
    StringBuilder xml = new StringBuilder("<annotations>");
    for (ModelAnnotation annotation : group) {
      xml.append("<annotation type=\"").append(annotation.getType()).append("\">");
      for (Map.Entry<String, String> property : annotation.getAnnotation().properties.entrySet()) {
        if (property.getValue() != null) {
          xml.append("<property name=\"").append(property.getKey()).append("\">")
              .append(StringEscapeUtils.escapeXml(property.getValue())).append("</property>");
        }
      }
      xml.append("</annotation>");
    }
    return xml.append("</annotations>").toString();
  }
}
