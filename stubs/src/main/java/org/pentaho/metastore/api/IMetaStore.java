// Stand-in for the metastore library: a store of metadata objects.
package org.pentaho.metastore.api;

public interface IMetaStore {
}
