// Stand-in for the modeller library: a list of model annotations, applied to a schema document
// (Cube, Dimension, Level, Measure and CalculatedMember elements, named by their "name").
package org.pentaho.agilebi.modeler.models.annotations;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModelAnnotationGroup extends ArrayList<ModelAnnotation> {
  private static final long serialVersionUID = 1L;

  public enum ApplyStatus {
    SUCCESS, FAILED
  }

  public Map<ApplyStatus, List<ModelAnnotation>> applyAnnotations(Document schema) {
    Map<ApplyStatus, List<ModelAnnotation>> result = new EnumMap<ApplyStatus, List<ModelAnnotation>>(ApplyStatus.class);
    result.put(ApplyStatus.SUCCESS, new ArrayList<ModelAnnotation>());
    result.put(ApplyStatus.FAILED, new ArrayList<ModelAnnotation>());
    for (ModelAnnotation annotation : this) {
      boolean applied = apply(schema, annotation.getAnnotation());
      result.get(applied ? ApplyStatus.SUCCESS : ApplyStatus.FAILED).add(annotation);
    }
    return result;
  }

  private static Element find(Element parent, String tag, String name) {
    if (parent == null) {
      return null;
    }
    NodeList nodes = parent.getElementsByTagName(tag);
    for (int i = 0; i < nodes.getLength(); i++) {
      Element element = (Element) nodes.item(i);
      if (name == null || name.equals(element.getAttribute("name"))) {
        return element;
      }
    }
    return null;
  }

  private static void copy(Element element, String attribute, String value) {
    if (value != null) {
      element.setAttribute(attribute, value);
    }
  }

  /** The schema's aggregator name of an aggregation type (SUM → sum, COUNT_DISTINCT → distinct-count). */
  private static String aggregator(String aggregationType) {
    if (aggregationType == null) {
      return null;
    }
    switch (aggregationType) {
      case "AVERAGE":
        return "avg";
      case "COUNT_DISTINCT":
        return "distinct-count";
      case "MINIMUM":
        return "min";
      case "MAXIMUM":
        return "max";
      default:
        return aggregationType.toLowerCase();
    }
  }

  private static boolean apply(Document schema, AnnotationType a) {
    Element cube = find(schema.getDocumentElement(), "Cube", a.get("cube"));
    Element target;
    switch (a.getType()) {
      case UPDATE_MEASURE:
        target = find(cube, "Measure", a.get("measure"));
        if (target != null) {
          copy(target, "formatString", a.get("format"));
          copy(target, "caption", a.get("caption"));
          copy(target, "aggregator", aggregator(a.get("aggregationType")));
        }
        break;
      case SHOW_HIDE_MEASURE:
        target = find(cube, "Measure", a.get("name"));
        target = target != null ? target : find(cube, "CalculatedMember", a.get("name"));
        if (target != null) {
          copy(target, "visible", a.get("visible"));
        }
        break;
      case SHOW_HIDE_ATTRIBUTE:
      case UPDATE_ATTRIBUTE:
        target = find(find(cube, "Dimension", a.get("dimension")), "Level",
            a.getType() == ModelAnnotation.Type.UPDATE_ATTRIBUTE ? a.get("level") : a.get("name"));
        if (target != null) {
          copy(target, "visible", a.get("visible"));
          copy(target, "formatString", a.get("formatString"));
        }
        break;
      case CREATE_MEASURE:
        Element source = find(cube, "Level", a.get("level"));
        source = source != null ? source : find(cube, "Measure", a.get("measure"));
        target = source == null ? null : schema.createElement("Measure");
        if (target != null) {
          target.setAttribute("name", a.get("name"));
          target.setAttribute("column", source.getAttribute("column"));
          copy(target, "aggregator", aggregator(a.get("aggregateType")));
          copy(target, "formatString", a.get("formatString"));
          cube.appendChild(target);
        }
        break;
      default:
        target = a.getType() == ModelAnnotation.Type.CREATE_CALCULATED_MEMBER || cube == null
            ? (cube == null ? null : (Element) cube.appendChild(schema.createElement("CalculatedMember")))
            : find(cube, "CalculatedMember", a.get("sourceCalculatedMeasure"));
        if (target != null) {
          copy(target, "name", a.get("name"));
          copy(target, "caption", a.get("caption"));
          copy(target, "dimension", a.get("dimension"));
          copy(target, "formula", a.get("formula"));
          copy(target, "formatString", a.get("formatString"));
        }
    }
    return target != null;
  }
}
