package com.evrinex.search.engine.result;

/**
 * One value of a drilldown: its display label, the id used to filter on it and its hit count.
 */
public class DrillDownValue {

	public String label;
	public String id;
	public int count;

	public DrillDownValue(String label, String id, int count)
	{
		this.label = label;
		this.id = id;
		this.count = count;
	}

}
