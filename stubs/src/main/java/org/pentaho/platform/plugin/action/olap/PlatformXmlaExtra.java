// Stand-in for the BI server's API: the engine extras behind an olap4j connection.
package org.pentaho.platform.plugin.action.olap;

import java.sql.SQLException;

import mondrian.xmla.XmlaHandler;

import org.olap4j.OlapConnection;

public class PlatformXmlaExtra {
  public static XmlaHandler.XmlaExtra unwrapXmlaExtra(OlapConnection connection) throws SQLException {
    return connection.unwrap(XmlaHandler.XmlaExtra.class);
  }
}
