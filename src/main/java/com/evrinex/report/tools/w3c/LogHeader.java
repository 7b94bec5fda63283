/*
 * Ordered list of field names taken from a "#Fields: " line. Position i names column i of each
 * data line that the loader and logger handle.
 */
package com.evrinex.report.tools.w3c;

import java.util.ArrayList;
import java.util.List;

public class LogHeader {
	private List<String> headers = new ArrayList<String>();
	
	public List<String> getHeaders(){
		return headers;
	}
	
	/**
	 * An index at or past the end returns null instead of throwing.
	 */
	public String get(int index){
		if(index >= headers.size()){
			return null;
		}else{
			return headers.get(index);
		}
	}
	
	public void add(String header){
		headers.add(header);
	}
	
	public void clear(){
		headers.clear();
	}
	
	public int size(){
		return headers.size();
	}
	
	/**
	 * Two headers are equal when they hold the same names in the same order.
	 */
	@Override
	public boolean equals(Object obj){
		List<String> objHeaders = ((LogHeader)obj).headers;
		if(objHeaders.size()!=headers.size()){
			return false;
		}
		for(int i = 0; i < headers.size(); i++){
			if(!objHeaders.get(i).equals(headers.get(i))){
				return false;
			}
		}
		
		return true;
	}
	
}
