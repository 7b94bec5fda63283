/*
 * Fixed-size table of Attribute objects in which add returns the slot it filled, so slot numbers
 * match the attribute indices used in document lines.
 */
package com.evrinex.seek.histogram;

public class Attributes{
	
	private final Attribute[] values;
	private int counter = 0;
	Attributes(int totalCount){
		values = new Attribute[totalCount];
	}
	
	int add (Attribute attributeValue){
		values[counter] = attributeValue;
		return counter++;
	}
	
	Attribute get(int attrIndex){
		return values[attrIndex];
	}
	
	/**
	 * Scans the filled slots in file order.
	 */
	Attribute get(String attrName){
		for (int i=0;i<counter;i++){
			if (values[i].getName().equalsIgnoreCase(attrName)){
				return values[i];
			}
		}
		return null;
	}
}
