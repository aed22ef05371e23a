/*
 * Fulfils the metastore annotation contract while storing nothing; every saved annotation group is
 * discarded.
 */
package com.calrodor.analyzer.service.impl;

import com.calrodor.analyzer.service.MetaStoreAnnotationService;

public class RemoteMetastoreServiceFacadeImpl extends MetaStoreAnnotationService {
    @Override
    public void saveAnnotationGroup(String name, String[] namespaces) {
        // no-op
    }
}
