/*
 * Holds one import entry's file value, written as an attribute.
 */
package com.evrinex.framework.build.push.xml;

public class Import {
	public String file;
	
	public Import(String file) {
		this.file = file;
	}
}
