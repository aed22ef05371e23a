// Stand-in for the BI server's API: the audit log; records are kept in memory for the host to read.
package org.pentaho.platform.engine.core.audit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AuditHelper {
  private static final List<String[]> records = Collections.synchronizedList(new ArrayList<String[]>());

  public static void audit(String instanceId, String userId, String actionName, String objectType,
      String processId, String messageType, String message, String value, float duration, Object logger) {
    records.add(new String[] { instanceId, userId, actionName, objectType, processId, messageType, message, value,
      String.valueOf(duration) });
  }

  /** The records written so far, oldest first. */
  public static List<String[]> getRecords() {
    return records;
  }
}
