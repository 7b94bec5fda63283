package com.evrinex.framework.ajax;

import com.evrinex.framework.xstream.XStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * XML Response object for AJAX Requests
 */
public class XmlResponse {

	private ArrayList<Object> results;

	private ArrayList<String> errors;

	private String view = "";

	public XmlResponse() {
		results = new ArrayList<Object>();
		errors = new ArrayList<String>();
	}

	/**
	 * Add result object to response
	 */
	public void addResult(Object r) {

		if (results == null) {
			results = new ArrayList<Object>();
		}

		// adds object to list
		results.add(r);

	}

	public void addError(String e) {

		if (e == null) {
			return;
		}

		// create list if null
		if (errors == null) {
			errors = new ArrayList<String>();
		}

		// add error to list
		errors.add(e);

	}

	/**
	 * sets view for request
	 * 
	 * @param v
	 */
	public void addView(String v) {
		this.view = v;
	}

	/**
	 * returns true if errors exist
	 * 
	 * @return boolean
	 */
	public boolean isError() {
		if (errors == null || errors.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the error if exists or returns empty string
	 * 
	 * @return error
	 */
	public String getError() {
		if (errors == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < errors.size(); i++) {
			sb.append(errors.get(i) + " ");

		}

		return sb.toString();
	}

	public List<String> getErrors() {
		if (errors == null || errors.isEmpty()) {
			return null;
		}
		return Collections.unmodifiableList(errors);

	}

	public List<Object> getResults() {

		if (results == null || results.isEmpty()) {
			return null;
		}
		return Collections.unmodifiableList(results);
	}

	/**
	 * Serializes the object as XML
	 * 
	 * @return strResponse
	 */
	public String toXML() {

		XStream.alias("XmlResponse", XmlResponse.class);
		return XStream.toXML(this);

	}

	/**
	 * Instantiates a [XmlResponse] object based on the xml string provided
	 * 
	 * @param xml
	 */
	public static XmlResponse fromXml(String xml) {

		XStream.alias("XmlResponse", XmlResponse.class);
		return (XmlResponse) XStream.fromXML(xml);
	}

}
