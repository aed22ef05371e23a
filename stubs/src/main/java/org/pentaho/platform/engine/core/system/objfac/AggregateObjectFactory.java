// Stand-in for the BI server's API: the server's aggregate object factory.
package org.pentaho.platform.engine.core.system.objfac;

public class AggregateObjectFactory {
}
