/*
 * Bean for one EC2 server (instance id, image label, type, os, host name, availability zone), plus
 * the XStream setup that reads and writes single instances and lists of them as XML. The shared
 * static XStream maps EC2ServerInstance elements to this class and ServerEnvironment to a list.
 * Every instance file in these tools is loaded through it.
 */
package com.evrinex.framework.build.ec2;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EC2Instance {
	static XStream xtream = new XStream();
	static {
		xtream.alias("EC2ServerInstance", EC2Instance.class);
		xtream.alias("ServerEnvironment", List.class);
		xtream.aliasField("instanceId", String.class, "instanceId");
		xtream.aliasField("amiLabel", String.class, "amiLabel");
		xtream.aliasField("type", String.class, "type");
		xtream.aliasField("os", String.class, "os");
		xtream.aliasField("hostname", String.class, "hostname");
		// availabilityZone is skipped when writing and ignored when reading, so it stays null
		// after loading unless code sets it.
		xtream.omitField(EC2Instance.class, "availabilityZone");
		// NONE first clears every permission; then only null, primitives, this class, String and
		// the three list types are allowed. XML that names any other type fails to deserialize
		// with an exception.
		xtream.addPermission(NoTypePermission.NONE);
		xtream.addPermission(NullPermission.NULL);
		xtream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xtream.allowTypes(new Class[] {
			EC2Instance.class, String.class, List.class, ArrayList.class, LinkedList.class
		});
	}
	
    public EC2Instance() {       
	}
	
	public EC2Instance(String iid, String ami, String type, String os, String hostname) {
		 this.amiLabel = ami;
		 this.os = os;
		 this.hostname = hostname;
		 this.instanceId = iid;
		 this.type = type;
	}
	
    /**
     * Defaults type to "small" and os to "unix", so CreateWindowRDP skips instances built this
     * way.
     */
    public EC2Instance(String iid, String ami, String hostname) {
        this(iid, ami, "small", "unix", hostname);
    }
	
	public String getAmiLabel() {
		return amiLabel;
	}
	public void setAmiLabel(String amiLabel) {
		this.amiLabel = amiLabel;
	}
	public String getHostname() {
		return hostname;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getAvailabilityZone() {
		return availabilityZone;
	}
	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
	}
	
	public String toXML() {
		return xtream.toXML(this);	
	}
	
	/**
	 * The result is cast, so XML whose root is not an instance throws ClassCastException.
	 */
	static public EC2Instance fromXML(String xml) {
		return (EC2Instance)xtream.fromXML(xml);
	}
	
	
	// (de/)serialize instances object
	static public String toXML(List<EC2Instance> instances) {
	    return xtream.toXML(instances);
	}
	
	/**
	 * The cast is unchecked: elements are not verified to be EC2Instance until they are used.
	 */
	@SuppressWarnings("unchecked")
    static public List<EC2Instance> xml2Ec2Instances(String xml) {
	    return (List<EC2Instance>) xtream.fromXML(xml);
	}
	
	@SuppressWarnings("unchecked")
    static public List<EC2Instance> xml2Ec2Instances(Reader xml) {
	    return (List<EC2Instance>) xtream.fromXML(xml);
	}
	
	private String instanceId;
	private String amiLabel;
	private String type;
	private String os;
	private String hostname;
	
	// not serialized to XML
	private String availabilityZone;		
}
