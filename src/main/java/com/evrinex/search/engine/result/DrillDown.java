/*
 * One facet: field key, label, type marker and its values, which stay null until one is added.
 */
package com.evrinex.search.engine.result;

import java.util.ArrayList;

public class DrillDown {

	public ArrayList<DrillDownValue> values;
	
	public String type = "";
	public String category;
	public String categoryLabel;
	
	public DrillDown(String category, String categoryLabel)
	{
		this.category = category;
		this.categoryLabel = categoryLabel;
	}
	
}
