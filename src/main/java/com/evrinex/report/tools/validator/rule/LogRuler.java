/*
 * Holds the validation setup for one log type: a list of field names that must be present, and a
 * map from each field name to its FieldRuler. A second ruler added for the same field name
 * replaces the first.
 */
package com.evrinex.report.tools.validator.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogRuler {
	private List<String> mustHaveFields = new ArrayList<String>();
	private Map<String, FieldRuler> fieldRulers = new HashMap<String,FieldRuler>();
	private String logType;
	
	public LogRuler(String logType){
		this.logType = logType;
	}
	
	public void putMustField(String fieldName){
		mustHaveFields.add(fieldName);
	}
	
	public List<String> getMustFields(){
		return mustHaveFields;
	}
	
	public void addFieldRuler(FieldRuler fieldRuler){
		fieldRulers.put(fieldRuler.getFielderName(), fieldRuler);
	}
	
	public FieldRuler getFieldRuler(String fieldName){
		return fieldRulers.get(fieldName);
	}
}
