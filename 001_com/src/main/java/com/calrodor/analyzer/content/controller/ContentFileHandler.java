/*
 * Contract for handlers that generate content either in general or for one given repository file,
 * and may throw IOException.
 */
package com.calrodor.analyzer.content.controller;

import java.io.IOException;

import org.pentaho.platform.api.repository2.unified.RepositoryFile;

public abstract interface ContentFileHandler {

	public abstract void generate() throws IOException;

	public abstract void generateForFile(RepositoryFile file) throws IOException;

}
