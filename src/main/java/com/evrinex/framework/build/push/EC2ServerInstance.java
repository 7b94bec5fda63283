/*
 * Holds the EC2-specific details of one server: key pair, instance id and OS. os defaults to
 * "unix". PushXML reads it to choose Windows or Unix deployment targets.
 */
package com.evrinex.framework.build.push;

public class EC2ServerInstance extends ServerInstance {
	private String keyPair;
	private String instanceId;
	//the AMI id is sensitive to the region
	private String amiLabel = "ami-20b65349";
	private String type = "small";
	private String os = "unix";
	
	public EC2ServerInstance(String id, String hostname, String keyPair, String instanceId) {
		super(id,hostname);
		this.keyPair = keyPair;
		this.instanceId = instanceId;
	}
	
	public EC2ServerInstance(String id, String hostname, String keyPair, String instanceId, String os) {
		super(id,hostname);
		this.keyPair = keyPair;
		this.instanceId = instanceId;
		// The test ignores case and looks for a substring, e.g. "Windows2008" becomes "windows". A
		// null value or "linux" keeps "unix".
		if (os != null && os.toLowerCase().contains("win"))
			this.os = "windows";
	}
	
	public String getKeyPair() {
		return keyPair;
	}
	
	public void setKeyPair(String kp) {
		keyPair = kp;
	}
	
	public String getInstanceId() {
		return instanceId;
	}
	
	public String getOS() {
		return os;
	}
	
}
