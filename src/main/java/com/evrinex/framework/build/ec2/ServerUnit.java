/*
 * Value object holding a server number and the names of the components on it, with the text form
 * "number=comp1,comp2,".
 */
package com.evrinex.framework.build.ec2;

/**
 * a logical ec2 unit
 */
public class ServerUnit {
	public ServerUnit(String serverno, String[] components) {
		this.serverNo = serverno;
		// A null list becomes an empty array so toString can always iterate; a given array is
		// stored as is, not copied.
		if (components == null) {
			components = new String[0];
		}
		this.components = components;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(serverNo).append("=");
		for(String c : components) {
			sb.append(c).append(",");
		}
		
		return sb.toString();
	}
	
	/**
	 * Ignores this object's fields. "2=web,db," yields "2" and [web, db], because split drops
	 * trailing empty strings, so toString output reads back correctly. A line without "=", or just
	 * "2=", gives a null number and no components.
	 */
	public ServerUnit fromLine(String line) {
		String serverNo = null;
		String[] segs = line.split("=");
		if (segs.length > 1) {
			serverNo = segs[0];
		}
		
		return new ServerUnit(serverNo, segs.length > 1 ? segs[1].split(",") : new String[0]);
	}
	
	public final String serverNo;
	public final String[] components;
}
