/*
 * Holds a resource type's numeric id, name and the connection class instantiated for it.
 */
package com.evrinex.framework.rm;

class Resource  {
	int id;
	String name;	
	String driverClass;
	
	public Resource(int id, String name, String driverClass) {		
		this.id = id;
		this.name = name;
		this.driverClass = driverClass;
	}
}
