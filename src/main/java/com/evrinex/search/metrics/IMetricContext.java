/*
 * Contract for metric contexts: a text form, an XML form, and field values keyed by metric field.
 */
package com.evrinex.search.metrics;

import com.evrinex.search.metrics.model.IMetricFields;

import java.util.Map;

/**
 * basic interface for metric context
 * 
 */
public interface IMetricContext {

	@Override
	public String toString();
	
	String toXML();
	
	public Map<IMetricFields, String> getFields();
}
