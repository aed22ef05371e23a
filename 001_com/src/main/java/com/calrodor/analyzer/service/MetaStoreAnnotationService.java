/*
 * Implements AnnotationService and keeps an IMetaStore that is set and read through its accessor
 * pair.
 */
package com.calrodor.analyzer.service;

import org.pentaho.metastore.api.IMetaStore;

public class MetaStoreAnnotationService implements AnnotationService {

  IMetaStore metaStore;

  @Override
  public void saveAnnotationGroup(String xaionId, String[] groupNames) {
  }


  public IMetaStore getMetaStore() {
    return metaStore;
  }

  public void setMetaStore(IMetaStore metaStore) {
    this.metaStore = metaStore;
  }
}
