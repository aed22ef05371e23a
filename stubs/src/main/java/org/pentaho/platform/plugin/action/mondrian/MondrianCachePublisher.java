// Stand-in for the BI server's API: the publisher that refreshes the OLAP catalogs.
package org.pentaho.platform.plugin.action.mondrian;

public class MondrianCachePublisher {
}
