/*
 * Fixed-capacity array of attribute indices for one document; getSize counts only the filled
 * slots, and adding past capacity throws ArrayIndexOutOfBoundsException.
 */
package com.evrinex.seek.histogram;

public class AttributeList{
	private final int[] attributeIndices;
	private int counter = 0;
	AttributeList(int nAttributes){
		attributeIndices = new int[nAttributes];
	}
	
	void addAttributeIndex(int attrIndex){
		attributeIndices[counter] = attrIndex;
		counter++;
	}
	
	int getSize(){
		return counter;
	}
	
	int getAttributeIndex(int index){
		return attributeIndices[index];
	}
}
