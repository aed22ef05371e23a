/*
 * Mutable pair holding a name string and a value string in public fields.
 */
package com.calrodor.analyzer.report.render;

public class NameValuePair {
	
	public String name;
	public String value;
	public NameValuePair(String name, String value) {
		super();
		this.name = name;
		this.value = value;
	}
	
	
}
