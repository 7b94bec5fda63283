package com.evrinex.search.metrics;

import com.evrinex.search.metrics.model.IMetricFields;

/**
 * One named value of a Metric. It travels inside the metric's XML, so the field names are part of
 * that format.
 */
public class MetricField
{
	private String name;
	private Object value;

	/**
	 * A W3C field: the name is the field type's name.
	 */
	public MetricField(IMetricFields aType, String aValue)
	{
		this(aType.toString(), aValue);
	}

	public MetricField(String aName, Object aValue)
	{
		name = aName;
		value = aValue;
	}

	public String getName()
	{
		return name;
	}

	public Object getValue()
	{
		return value;
	}
}
