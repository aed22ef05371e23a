// Stand-in for the modeller library: the properties of one model annotation, kept by name.
package org.pentaho.agilebi.modeler.models.annotations;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnnotationType {
  final Map<String, String> properties = new LinkedHashMap<String, String>();

  void set(String name, Object value) {
    properties.put(name, value == null ? null : value.toString());
  }

  String get(String name) {
    return properties.get(name);
  }

  public abstract ModelAnnotation.Type getType();
}
