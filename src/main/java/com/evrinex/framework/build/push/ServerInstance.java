package com.evrinex.framework.build.push;

/**
 * One server of an environment: a logical id (the server name from the component map) and the
 * host it runs on. The field names id and hostname are the XML element names.
 */
public class ServerInstance {
	private String id;
	private String hostname;
	
	public ServerInstance(String id, String hostname) {
		this.id = id;
		this.hostname = hostname;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getHostName() {
		return hostname;
	}
}
