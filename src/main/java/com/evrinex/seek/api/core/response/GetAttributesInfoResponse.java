/*
 * Response for an attribute lookup: an attribute name, its AttributeInfo list and a result total.
 * It has setters for building it piece by piece. fromBytes decodes bytes as XML through
 * SeekResponseXMLSerializer.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.framework.Constants;
import com.evrinex.seek.histogram.AttributeInfo;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Response of getAttributesInfo API
 *
 */
public class GetAttributesInfoResponse extends SeekResponse {
	private static final Logger LOGGER = Logger.getLogger(GetAttributesInfoResponse.class);

	private String attributeName = "";
	private List<AttributeInfo> attributesInfo = null;

	/**
	 * C-tor.
	 */
	public GetAttributesInfoResponse() {
	}

	/**
	 * C-tor
	 * @param totalResults
	 * @param attributeName
	 * @param attributesInfo
	 */
	public GetAttributesInfoResponse(int totalResults, String attributeName, List<AttributeInfo> attributesInfo) {
		// Assigns the inherited totalResults field directly instead of passing it to a superclass
		// constructor.
		this.totalResults = totalResults;
		this.attributeName = attributeName;
		this.attributesInfo = attributesInfo;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public List<AttributeInfo> getAttributesInfo() {
		return attributesInfo;
	}

	public void setAttributesInfo(List<AttributeInfo> attributesInfo) {
		this.attributesInfo = attributesInfo;
	}

	public static GetAttributesInfoResponse fromBytes(byte[] bytes) {
		try {
			// Always decodes with Constants.DEFAULT_ENCODING. A null array makes new String throw
			// NullPointerException, and a cast failure throws ClassCastException.
			return (GetAttributesInfoResponse) SeekResponseXMLSerializer.fromXML(new String(bytes, Constants.DEFAULT_ENCODING));
		} catch (UnsupportedEncodingException e) {
			// An unsupported encoding is only logged, and the caller then receives null.
			LOGGER.error("convert error ", e);
			return null;
		}
	}
}
