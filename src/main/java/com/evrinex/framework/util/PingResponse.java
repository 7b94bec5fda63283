/*
 * Holds a server ping reply and converts it to and from XML with one shared XStream, using
 * PingResponse as the root element name.
 */
package com.evrinex.framework.util;

import com.evrinex.framework.net.NetServer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Date;

public class PingResponse {

	public Date startTime = null;
	public long upTimeInMinutes = 0;
	public String pingMessage = NetServer.STANDARD_SUCCEESS_MESSAGE;

	private static XStream xstream = null;

	static {
		xstream = new XStream(new DomDriver());
		xstream.alias("PingResponse", PingResponse.class);
		// Clears all type permissions, then allows only nulls, primitives and the three listed
		// classes, so fromXML rejects XML that names any other type.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { PingResponse.class, Date.class, String.class });
	}

	public static PingResponse fromXML(String xml) {
		return (PingResponse) xstream.fromXML(xml);
	}

	public String toXML() {
		return xstream.toXML(this);
	}
}
