/*
 * Checks one field's text against a single rule picked by the Ruler value: non-empty, prefix, full
 * regex match, membership in a semicolon-separated list, or an inclusive integer range written as
 * low-high. How the match string is read depends on that rule.
 */
package com.evrinex.report.tools.validator.rule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FieldRuler {
	private String fieldName = "";
	private Ruler ruler = Ruler.NotEmpty;
	private String match = "";
	
	public FieldRuler(String fieldName, String match, Ruler ruler){
		this.fieldName = fieldName;
		this.match = match;
		this.ruler = ruler;
	}
	
	public String getFielderName(){
		return fieldName ;
	}
	
	/**
	 * Each branch returns true only when its test passes. A rule with no branch, or a failed test,
	 * reaches the final false.
	 */
	public boolean match(String fieldText){
		if(ruler ==Ruler.NotEmpty){
			// A lone "-" counts as empty, as do null and text that is only whitespace.
			if(fieldText != null && !fieldText.equals("-") && !fieldText.trim().equals("")){
				return true;
			}
			
		}else if(ruler == Ruler.StartWith){
			if(fieldText.startsWith(match)){
				return true;
			}
		}else if(ruler == Ruler.Match){
			// matches() needs the whole text to fit the pattern, not just a part of it, and the
			// pattern is compiled again on every call.
			Pattern pattern = Pattern.compile(match);
			Matcher matcher = pattern.matcher(fieldText);
			if(matcher.matches()){
				return true;
			}
		}else if(ruler == Ruler.Enum){
			// Each list value is compared exactly, so case and spaces around the semicolons
			// matter.
			String[] parts = match.split(";");
			for(String p : parts){
				if(fieldText.equals(p)){
					return true;
				}
			}
		}else if(ruler == Ruler.Range){
			// For match "10-20", low is 10 and high is 20. "15" passes, "25" fails, and
			// non-numeric text such as "abc" is caught below and fails.
			String[] parts = match.split("-");
			int low = Integer.parseInt(parts[0]);
			int high = Integer.parseInt(parts[1]);
			try{
				int value = Integer.parseInt(fieldText);
				if(value <= high && value >= low){
					return true;
				}else{
					return false;
				}
			}catch(Exception e){
				return false;
			}
		}
		return false;
	}
}
