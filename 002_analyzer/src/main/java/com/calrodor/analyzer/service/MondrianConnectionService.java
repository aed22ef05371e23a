/*
 * Declares per-catalog operations: getting an AnalysisContext and clearing the catalog's cache.
 */
package com.calrodor.analyzer.service;

import com.calrodor.analyzer.content.AnalysisContext;

public interface MondrianConnectionService {

    public abstract AnalysisContext getConnection(String catalog);

    public abstract void clearMondrianCache(String catalog);

}
