/*
 * Singleton that builds Path objects from a folder and a name and renders them as "folder/name".
 */
package com.calrodor.analyzer.service.impl;

import com.calrodor.analyzer.schema.report.Path;

public class PathHelper {

	private static PathHelper instance = new PathHelper();
	
	protected PathHelper() {
		// callers should use the getInstance method
	}
	
	public static PathHelper getInstance() {
		return PathHelper.instance;
	}

	public Path createPath(final String folder, final String name) {
		Path path = new Path();
		path.setFolder(folder);
		path.setName(name);
		return path;
	}
	
	public String toPathString(Path path) {
		// String concatenation turns a null folder or name into the text "null".
		return path.getFolder() + '/' + path.getName();
	}
}
