/*
 * Groups antcall entries written directly inside one parallel element; the list stays null until
 * the first add.
 */
package com.evrinex.framework.build.push.xml;

import java.util.ArrayList;

public class Parallel {
	public ArrayList<AntCallTarget> antcalls;
	
	public void addAntCallTarget(AntCallTarget antcall) {
		if (antcalls == null) {
			antcalls = new ArrayList<AntCallTarget>();
		}
		
		antcalls.add(antcall);
	}
	
	
}
