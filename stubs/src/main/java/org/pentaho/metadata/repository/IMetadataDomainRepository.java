// Stand-in for the metadata library: the repository of metadata domains.
package org.pentaho.metadata.repository;

import java.util.Set;

import org.pentaho.metadata.model.Domain;

public interface IMetadataDomainRepository {
  Domain getDomain(String id);
  Set<String> getDomainIds();
}
