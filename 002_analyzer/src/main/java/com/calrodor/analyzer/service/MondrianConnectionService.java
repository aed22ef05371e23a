package com.calrodor.analyzer.service;

import mondrian.olap.Connection;

/**
 * Both operations are keyed by the catalog name passed in.
 */
public interface MondrianConnectionService {

    public abstract Connection getConnection(String catalog);

    public abstract void clearMondrianCache(String catalog);

}
