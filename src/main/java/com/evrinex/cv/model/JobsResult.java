/*
 * Holds a list of JobResult objects and converts the whole list to and from XML through one shared
 * XStream instance. The static block sets up that instance once per class load. It starts by
 * denying every type, then allows null, primitives, arrays, Collection and Map types, String and
 * everything under com.evrinex.cv.model, so fromXML refuses XML that names any other class.
 * Results are appended with addJobResult and read back through getResults.
 */
package com.evrinex.cv.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@XStreamAlias("JobsResult")
public class JobsResult {
	/**
	 * Implicit, so each JobResult is written directly under the JobsResult element with no
	 * wrapping list element.
	 */
	@XStreamImplicit
	List<JobResult> results = new ArrayList<JobResult>();
	
	private static final XStream xstream = new XStream();

	static {
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypesByWildcard(new String[] { "com.evrinex.cv.model.**" });
		xstream.autodetectAnnotations(true);
		xstream.processAnnotations(JobResult.class);
		xstream.processAnnotations(JobsResult.class);
	}
	
	public void addJobResult(JobResult result) {
		this.results.add(result);
	}

	/**
	 * Returns the live list, so changes made through it alter this object.
	 */
	public List<JobResult> getResults() {
		return this.results;
	}
	public String toXML() {
		return xstream.toXML(this);
	}
	public static JobsResult fromXML(String xml) {
		// The cast throws ClassCastException when the XML's root maps to another allowed model
		// type rather than JobsResult.
		return (JobsResult) xstream.fromXML(xml);
	}
}
