/*
 * Error record serialized to and from XML through one shared XStream, with root element error and
 * the three public fields as child elements.
 */
package com.evrinex.cv.error;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

/**
 * 
 * error message class
 */
public class ErrorInfo {
	private static XStream xstream = null;

	static {
		xstream = new XStream(new DomDriver());
		xstream.alias("error", ErrorInfo.class);
		// Denies every type first, then allows only null, primitives, ErrorInfo and String, so
		// fromXML rejects XML that names other classes.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { ErrorInfo.class, String.class });
	}

	public String errorMsg;

	public String errorCode;

	public String debug;

	public static ErrorInfo fromXML(String xml) {
		return (ErrorInfo) xstream.fromXML(xml);
	}

	public String toXML() {
		return xstream.toXML(this);
	}
}
