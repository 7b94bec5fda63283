/*
 * Holds one XStream instance, configured once at class load, that converts lists of server
 * instances to XML and back. Only the whitelisted list and server types can be read, keyPair and
 * id are left out of the XML entirely, and main runs a sample round trip.
 */
package com.evrinex.framework.build.push.xml;

import com.evrinex.framework.build.push.EC2ServerInstance;
import com.evrinex.framework.build.push.ServerEnvironment;
import com.evrinex.framework.build.push.ServerInstance;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.ArrayList;

public class ServerInstanceXMLMarshaller {
	private static XStream xstream = new XStream(new DomDriver());
	
	static {
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypes(new Class[] {
			ArrayList.class, ServerInstance.class, EC2ServerInstance.class, ServerEnvironment.class
		});
		// Omitted fields are neither written nor read, so instances read back do not carry these
		// values.
		xstream.omitField(EC2ServerInstance.class, "keyPair");
		xstream.omitField(ServerInstance.class, "id");
		xstream.addDefaultImplementation(ArrayList.class, ServerEnvironment.class);
		xstream.alias("EC2ServerInstance", EC2ServerInstance.class);
		xstream.alias("ServerInstance", ServerInstance.class);
		xstream.alias("ServerEnvironment", ServerEnvironment.class);
	}

	public XStream getXstream() {
		return xstream;
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<ServerInstance> fromXML(String xml) {
		return (ArrayList<ServerInstance>) xstream.fromXML(xml);
	}

	/**
	 * Writes five sample EC2 instances, such as server0 at foo0.com, then parses the printed XML
	 * back; a printed count of 5 shows that the round trip kept every entry.
	 */
	public static void main(String[] argv) {
		ArrayList<ServerInstance> instances = new ArrayList<ServerInstance>();
				
		for (int i=0;i<5;i++) {
			String index = Integer.toString(i);
			
			ServerInstance inst = new EC2ServerInstance("server" + index, "foo" + index + ".com", "demo-keypair", "i-da23" + index);
			instances.add(inst);
		}
		
		String result = xstream.toXML(instances);
		System.out.println(result);
		
		ArrayList<ServerInstance> readBack = ServerInstanceXMLMarshaller.fromXML(result);
		System.out.println(Integer.toString(readBack.size()));
		
	}

}
