// Stand-in for the modeller library: a group of model annotations read back from its XML.
package org.pentaho.agilebi.modeler.models.annotations;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModelAnnotationGroupXmlReader {

  public ModelAnnotationGroup readModelAnnotationGroup(Document document) {
    ModelAnnotationGroup group = new ModelAnnotationGroup();
    NodeList annotations = document.getElementsByTagName("annotation");
    for (int i = 0; i < annotations.getLength(); i++) {
      Element element = (Element) annotations.item(i);
      AnnotationType annotation = create(ModelAnnotation.Type.valueOf(element.getAttribute("type")));
      NodeList properties = element.getElementsByTagName("property");
      for (int j = 0; j < properties.getLength(); j++) {
        Element property = (Element) properties.item(j);
        annotation.set(property.getAttribute("name"), property.getTextContent());
      }
      group.add(new ModelAnnotation(annotation));
    }
    return group;
  }

  private static AnnotationType create(ModelAnnotation.Type type) {
    switch (type) {
      case CREATE_MEASURE:
        return new CreateMeasure();
      case CREATE_CALCULATED_MEMBER:
        return new CreateCalculatedMember();
      case UPDATE_CALCULATED_MEMBER:
        return new UpdateCalculatedMember();
      case UPDATE_MEASURE:
        return new UpdateMeasure();
      case SHOW_HIDE_MEASURE:
        return new ShowHideMeasure();
      case SHOW_HIDE_ATTRIBUTE:
        return new ShowHideAttribute();
      default:
        return new UpdateAttribute();
    }
  }
}
