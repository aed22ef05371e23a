// Stand-in for the BI server's API: the base of a content generator: what the host hands in, and logging.
package org.pentaho.platform.engine.services.solution;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.pentaho.platform.api.engine.IContentGenerator;
import org.pentaho.platform.api.engine.ILogger;
import org.pentaho.platform.api.engine.IOutputHandler;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoSession;

public abstract class BaseContentGenerator implements IContentGenerator {
  protected Map<String, IParameterProvider> parameterProviders;
  protected IOutputHandler outputHandler;
  protected IPentahoSession userSession;
  protected String instanceId;
  protected String itemName;
  private int loggingLevel = ILogger.ERROR;
  private String logId = "";

  public abstract void createContent() throws Exception;

  public abstract Log getLogger();

  public void setParameterProviders(Map<String, IParameterProvider> parameterProviders) {
    this.parameterProviders = parameterProviders;
  }

  public void setOutputHandler(IOutputHandler outputHandler) {
    this.outputHandler = outputHandler;
  }

  public void setSession(IPentahoSession userSession) {
    this.userSession = userSession;
  }

  public void setInstanceId(String instanceId) {
    this.instanceId = instanceId;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  public void setLoggingLevel(int loggingLevel) {
    this.loggingLevel = loggingLevel;
  }

  public void genLogIdFromInfo(String id, String source, String name) {
    logId = source + ":" + name + ":" + id + " ";
  }

  public void debug(String message, Exception e) {
    if (loggingLevel <= ILogger.DEBUG) {
      getLogger().debug(logId + message, e);
    }
  }

  public void error(String message) {
    getLogger().error(logId + message);
  }

  public void error(String message, Exception e) {
    getLogger().error(logId + message, e);
  }
}
