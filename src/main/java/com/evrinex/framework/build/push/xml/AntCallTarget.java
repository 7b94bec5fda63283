package com.evrinex.framework.build.push.xml;

import java.util.ArrayList;

/**
 * Maps to an antcall element; target is written as an attribute and each parameter as a param
 * element directly inside it.
 */
public class AntCallTarget {
	public String target;
	public ArrayList<Parameter> parameters;
	
	public AntCallTarget(String target) {
		this.target = target;
	}
	
	/**
	 * The list is created on first add, so parameters stays null until then.
	 */
	public void addParameter(Parameter parameter) {
		if (this.parameters == null) {
			this.parameters = new ArrayList<Parameter>();
		}
		
		this.parameters.add(parameter);
	}
}
