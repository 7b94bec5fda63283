package com.evrinex.framework.build.push.xml;

/**
 * Maps to a property element: either name and value, or a properties file to load. All three
 * are attributes; unset ones stay null and are left out of the XML.
 */
public class Property {
	public String name;
	public String value;
	public String file;
	
	public Property(String file) {
		this.file = file;
	}
	
	public Property(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
