/*
 * Builds a generic named metric context with an optional value and an optional typed field entry,
 * and converts it to and from XML through a shared XStream instance. Only the typed constructor or
 * fromXML fills the field map.
 */
package com.evrinex.search.metrics;

import com.evrinex.search.metrics.model.IMetricFields;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.HashMap;
import java.util.Map;

public class MetricContext implements IMetricContext {

	/**
	 * One XStream instance is shared by all contexts; the static block limits deserialization to
	 * types under com.evrinex.
	 */
	private static XStream xstream = new XStream(new DomDriver());
	static {
		xstream.allowTypesByWildcard(new String[] { "com.evrinex.**" });
	}

	private Map<IMetricFields, String> fields = new HashMap<IMetricFields, String>();
	
	private IMetricFields type;
	private String name;
	private Object value;
	
	public MetricContext() {}
	
	public MetricContext(String aName) {
		name = aName;
	}
	
	public MetricContext(String aName, Object aValue) {
		name = aName;
		value = aValue;
	}
	
	/**
	 * Stores aValue both as the plain value and in fields under type, so a lookup by type finds
	 * it.
	 */
	public MetricContext(IMetricFields type, String aName, String aValue) {
		this(aName, aValue);
		this.type = type;
		fields.put(type, aValue);
	}
	
	public Map<IMetricFields, String> getFields() {
		return fields;
	}
	
	public String getName() {
		return name;
	}
	
	public Object getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		String s = name;
		if (value != null) {
			// For example, name "threadid" with value "16" prints "threadid[16]"; a null value
			// prints just the name.
			s = String.format("%1$s[%2$s]", s, value.toString());
		}
		return s;
	}
	
	public String toXML() {
		// convert to xml
		return xstream.toXML(this);
	}
	
	/**
	 * Overwrites this instance's four fields with those of the parsed object instead of returning
	 * a new context.
	 */
	public void fromXML(String aXML) {
		// convert from xml
		MetricContext m = (MetricContext) xstream.fromXML(aXML);
		fields = m.fields;
		type = m.type;
		name = m.name;
		value = m.value;
	}
}
