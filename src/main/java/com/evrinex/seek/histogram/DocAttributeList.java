package com.evrinex.seek.histogram;

/**
 * Indexed by doc ID and sized from the #Docs count. A null entry means the doc has no attributes.
 */
public class DocAttributeList{
	private final AttributeList[] docAttrList;
	
	DocAttributeList(int totalDocCount){
		docAttrList = new AttributeList[totalDocCount];
	}
	
	/**
	 * docId must lie in 0 to totalDocCount-1.
	 */
	void addAttributeList(int docId, AttributeList attrList){
		docAttrList[docId] = attrList;
	}
	
	/**
	 * @param docId int doc ID
	 * @return attribute list of the doc, or null if the doc has no attributes
	 * @throws DocumentNotFoundException if the doc ID is out of range
	 */
	AttributeList getDocAttrList(int docId) throws DocumentNotFoundException{
	    try {
	        return docAttrList[docId];
	    } catch (ArrayIndexOutOfBoundsException e){
	        throw new DocumentNotFoundException(e);
	    }
	}
	
	public int getTotalDocCount() {
	    return docAttrList.length;
	}
}
