/*
 * Collects validation error messages in the order they are added; get returns the live list
 * itself.
 */
package com.evrinex.report.tools.validator;

import java.util.ArrayList;
import java.util.List;

public class ErrorInfos {
	private List<String> infos = new ArrayList<String>();
	
	public void add(String error)
	{
		this.infos.add(error);
	}
	
	public List<String> get()
	{
		return this.infos;
	}
}
