// Stand-in for the metadata library: the metadata domains the host stores, kept in memory.
package org.pentaho.metadata.repository;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.pentaho.metadata.model.Domain;

public class InMemoryMetadataDomainRepository implements IMetadataDomainRepository {
  private final Map<String, Domain> domains = new ConcurrentHashMap<String, Domain>();

  public void storeDomain(Domain domain) {
    domains.put(domain.getId(), domain);
  }

  public Domain getDomain(String id) {
    return domains.get(id);
  }

  public Set<String> getDomainIds() {
    return new TreeSet<String>(domains.keySet());
  }
}
