// Stand-in for the BI server's API: a resource handed to an action.
package org.pentaho.platform.api.engine;

public interface IActionSequenceResource {
  String getAddress();
}
