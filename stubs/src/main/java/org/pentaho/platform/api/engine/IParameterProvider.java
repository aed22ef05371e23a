// Stand-in for the BI server's API: the parameters of a request.
package org.pentaho.platform.api.engine;

import java.util.Iterator;

public interface IParameterProvider {
  Object getParameter(String name);
  Iterator getParameterNames();
  String getStringParameter(String name, String defaultValue);
  String[] getStringArrayParameter(String name, String[] defaultValue);
  long getLongParameter(String name, long defaultValue);
  boolean hasParameter(String name);
}
