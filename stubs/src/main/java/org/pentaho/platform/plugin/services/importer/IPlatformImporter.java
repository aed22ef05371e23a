// Stand-in for the BI server's API: the importer of files into the repository.
package org.pentaho.platform.plugin.services.importer;

public interface IPlatformImporter {
  void importFile(RepositoryFileImportBundle bundle);
}
