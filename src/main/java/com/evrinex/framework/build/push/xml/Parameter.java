package com.evrinex.framework.build.push.xml;

/**
 * Maps to a param element of an antcall; name and value are attributes.
 */
public class Parameter {
	public String name;
	public String value;
	
	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
