package com.evrinex.csadmin.common.xml;

import com.evrinex.csadmin.common.model.ComponentInstanceInfo;
import com.evrinex.framework.build.push.EC2ServerInstance;
import com.evrinex.framework.build.push.ServerEnvironment;
import com.evrinex.framework.build.push.ServerInstance;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.Map;

/**
 * The Class ComponentInstanceInfoXMLMarshaller.
 */
public class ComponentInstanceInfoXMLMarshaller {

	/** The xstream. */
	private static XStream xstream = new XStream(new DomDriver());
	static{
		// With NO_REFERENCES an object reached twice is written out in full each time instead of
		// as a reference.
		xstream.setMode(XStream.NO_REFERENCES);
	
		// Aliases replace fully qualified class names as element names in the XML.
		xstream.alias("ComponentInstanceInfo", ComponentInstanceInfo.class);
		// the key pair and the instance id are left out of the XML
		xstream.omitField(EC2ServerInstance.class, "keyPair");
		xstream.omitField(ServerInstance.class, "id");
		
		xstream.alias("EC2ServerInstance", EC2ServerInstance.class);
		xstream.alias("ServerInstance", ServerInstance.class);
		xstream.alias("ServerEnvironment", ServerEnvironment.class);

	}

	/**
	 * Gets the xstream.
	 *
	 * @return the xstream
	 */
	public XStream getXstream() {
		// This returns the shared static instance, so a change made through it also affects toXML
		// for every caller.
		return xstream;
	}

	/**
	 * To xml.
	 *
	 * @param componentInstances the component instances
	 * @return the string
	 */
	public static String toXML(Map<String, ComponentInstanceInfo> componentInstances) {
		return xstream.toXML(componentInstances);
	}

}
