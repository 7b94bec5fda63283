/*
 * Root of the build-file model: the default and description values plus property, import and
 * target lists. Each list is created on its first add, so an empty one stays null and produces no
 * elements when marshalled.
 */
package com.evrinex.framework.build.push.xml;

import java.util.ArrayList;

public class Project {
	/**
	 * The underscore is needed because default is a Java keyword; PushXMLMarshaller maps this
	 * field back to a default attribute.
	 */
	public String _default;
	public String description;
	public ArrayList<Property> properties;
	public ArrayList<Import> imports;
	public ArrayList<Target> targets;
	
	public Project(String _default, String description) {
		this._default = _default;
		this.description = description;
	}
	
	public void addProperty(Property property) {
		if (this.properties == null) {
			this.properties = new ArrayList<Property>();
		}
		
		this.properties.add(property);
	}
	
	public void addImport(Import _import) {
		if (this.imports == null) {
			this.imports = new ArrayList<Import>();
		}
		
		this.imports.add(_import);
	}
	
	public void addTarget(Target target) {
		if (this.targets == null) {
			this.targets = new ArrayList<Target>();
		}
		
		this.targets.add(target);
	}
}
