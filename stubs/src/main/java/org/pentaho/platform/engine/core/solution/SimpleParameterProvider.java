// Stand-in for the BI server's API: request parameters kept in a map.
package org.pentaho.platform.engine.core.solution;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.pentaho.platform.api.engine.IParameterProvider;

public class SimpleParameterProvider implements IParameterProvider {
  private final Map<String, Object> parameters = new HashMap<String, Object>();

  public SimpleParameterProvider() {
  }

  public SimpleParameterProvider(Map<String, ?> parameters) {
    if (parameters != null) {
      this.parameters.putAll(parameters);
    }
  }

  public Object getParameter(String name) {
    return parameters.get(name);
  }

  public Iterator getParameterNames() {
    return parameters.keySet().iterator();
  }

  public boolean hasParameter(String name) {
    return parameters.containsKey(name);
  }

  public String getStringParameter(String name, String defaultValue) {
    Object value = parameters.get(name);
    if (value instanceof Object[]) {
      Object[] values = (Object[]) value;
      value = values.length == 0 ? null : values[0];
    } else if (value instanceof List) {
      List<?> values = (List<?>) value;
      value = values.isEmpty() ? null : values.get(0);
    }
    return value == null ? defaultValue : value.toString();
  }

  public String[] getStringArrayParameter(String name, String[] defaultValue) {
    Object value = parameters.get(name);
    if (value == null) {
      return defaultValue;
    }
    if (value instanceof Object[]) {
      Object[] values = (Object[]) value;
      String[] result = new String[values.length];
      for (int i = 0; i < values.length; i++) {
        result[i] = String.valueOf(values[i]);
      }
      return result;
    }
    if (value instanceof List) {
      List<?> values = (List<?>) value;
      String[] result = new String[values.size()];
      for (int i = 0; i < result.length; i++) {
        result[i] = String.valueOf(values.get(i));
      }
      return result;
    }
    return new String[] { value.toString() };
  }

  public long getLongParameter(String name, long defaultValue) {
    String value = getStringParameter(name, null);
    return value == null ? defaultValue : Long.parseLong(value);
  }
}
