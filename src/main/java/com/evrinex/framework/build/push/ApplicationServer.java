/*
 * Groups the server instances attached under one role. attachServerInstance appends in call order
 * and allows duplicates, and the getter returns the same list object, so callers see later
 * attachments.
 */
package com.evrinex.framework.build.push;

import java.util.ArrayList;

public class ApplicationServer {
	private ArrayList<ServerInstance> instances = new ArrayList<ServerInstance>();
	private String role;
	
	public ApplicationServer(String role) {
		this.role = role;
	}
	
	public void attachServerInstance(ServerInstance instance) {
		 instances.add(instance);
	}
	
	public ArrayList<ServerInstance> getAttachedServerInstances() {
		return instances;
	}
	
}
