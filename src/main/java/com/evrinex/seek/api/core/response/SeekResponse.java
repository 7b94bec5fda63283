/*
 * Base response holding a total result count, with its XML, JSON and byte conversions handed to
 * SeekResponseXMLSerializer.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.framework.Constants;

import org.json.JSONException;

public abstract class SeekResponse {
	/**
	 * This must match the totalResults field name, because the serializer uses it to write that
	 * field as an XML attribute.
	 */
	public static final String RESULT_COUNT_FIELD_NAME = "totalResults";
	protected int totalResults = 0;
	
	public SeekResponse() {
		this(0);
	}	

	public SeekResponse(int nResults) {
		totalResults = nResults;
	}
	
	// XML
	public String toXML() {
		return SeekResponseXMLSerializer.toXML(this);
	}
	
	// JSON
	public String toJSON() throws JSONException {
		return SeekResponseXMLSerializer.toJSON(this);
	}
	
	// Stream
	public byte[] toBytes() {
		return toBytes(Constants.DEFAULT_ENCODING);
	}
	
	/**
	 * The serializer renders this object through XStream, not through toXML(), so overriding toXML
	 * alone does not change these bytes.
	 */
	public byte[] toBytes(String encoding) {
		return SeekResponseXMLSerializer.toBytes(this, encoding);
	}
   
    public int getResultCount() {
        return totalResults;
    }

	public void setResultCount(int count) {
		this.totalResults = count;		
	}
}
