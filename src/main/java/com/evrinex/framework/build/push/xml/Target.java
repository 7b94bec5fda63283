/*
 * Models one target with name, depends and unless values, echo strings, properties, direct
 * antcalls and at most one parallel group. Each list and the parallel group are created on their
 * first add, so unused parts stay null and write no elements.
 */
package com.evrinex.framework.build.push.xml;

import java.util.ArrayList;

public class Target {
	public String name;
	public String depends; 
	public String unless;
	public ArrayList<String> echos;
	public ArrayList<Property> properties;
	public ArrayList<AntCallTarget> antcalls;
	public Parallel parallel;
	
	
	public Target(String name) {
		this.name = name;
	}
	
	public Target(String name, String depends) {
		this.name = name;
		this.depends = depends;
	}
	
	/**
	 * Every call adds to the same Parallel, so all parallel antcalls share one group.
	 */
	public void addParallelAntCallTarget(AntCallTarget antcall) {
		if (this.parallel == null) {
			this.parallel = new Parallel();
		}
		
		this.parallel.addAntCallTarget(antcall);
	}
	
	public void addAntCallTarget(AntCallTarget antcall) {
		if (this.antcalls == null) {
			this.antcalls = new ArrayList<AntCallTarget>();
		}
		
		this.antcalls.add(antcall);
	}
	
	public void addProperty(Property property) {
		if (this.properties == null) {
			this.properties = new ArrayList<Property>();
		}
		
		this.properties.add(property);
	}
	
	public void addEcho(String  echo) {
		if (this.echos == null) {
			this.echos = new ArrayList<String>();
		}
		
		this.echos.add(echo);
	}

	public void setUnless(String  unless) {
		this.unless = unless;
	}
}
