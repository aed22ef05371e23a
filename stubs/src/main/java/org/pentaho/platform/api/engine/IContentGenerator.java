// Stand-in for the BI server's API: a plug-in's request handler, created and fed by the host.
package org.pentaho.platform.api.engine;

import java.util.Map;

public interface IContentGenerator {
  void createContent() throws Exception;
  void setOutputHandler(IOutputHandler outputHandler);
  void setParameterProviders(Map<String, IParameterProvider> parameterProviders);
  void setSession(IPentahoSession session);
}
