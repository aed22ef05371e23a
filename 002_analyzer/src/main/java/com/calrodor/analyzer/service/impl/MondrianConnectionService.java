/*
 * Base class for services that supply Mondrian connections per catalog. Subclasses implement
 * createConnection, and both public operations call it, opening a new connection each time.
 */
package com.calrodor.analyzer.service.impl;

import com.calrodor.analyzer.service.AppContext;
import com.calrodor.analyzer.service.LocalizationService;

import mondrian.olap.Connection;

public abstract class MondrianConnectionService {
	AppContext appContext;
	LocalizationService localizationService;
	
	public Connection getConnection(String catalog) {
		return createConnection(catalog);
	}
	/**
	 * Opens a connection for the catalog, closes it, then flushes the schema cache through that
	 * connection's cache control.
	 */
	public void clearMondrianCache(String catalog) {
		Connection mondrianConn = createConnection(catalog);
		mondrianConn.close();
		mondrianConn.getCacheControl(null).flushSchemaCache();
	}

	abstract protected Connection createConnection(String catalog);
	
	public void setCVAppContext(AppContext context){
		appContext = context;
	}

	public void setLocalizationService(LocalizationService localizationService){
		this.localizationService = localizationService;
	}
}
