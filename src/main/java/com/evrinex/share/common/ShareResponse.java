package com.evrinex.share.common;

import com.thoughtworks.xstream.XStream;

import java.util.List;

/**
 * URL+List of Error = XML response
 * 
 * 
 */
public class ShareResponse {
	private String url;
	private ShareResponseErrors errors;
	
	
	/** Web URL pointing to the MetaData entry */
	public void setURL(String url)
	{
		this.url = url;
	}
	
	/** Returns the Web URL pointing to the MetaData entry */
	public String getURL() {return url;}
	
	/** Add the error message */
	public void addError(String error) {
		if (error == null)
			return;
		if (errors == null)
			errors = new ShareResponseErrors(); 
		errors.add(error);
		
	}
	
	/** Get the array of Error message */
	public List<String> getErrors()
	{
		if (errors == null)
			return null;
		return errors.getErrors();
	}
	
	/** serialize this response into XML string */
	public String toXML() {
		XStream xstream = com.evrinex.framework.xstream.XStream.getXStream();
		xstream.alias("ShareResponse", ShareResponse.class);
		xstream.alias("errors", ShareResponseErrors.class);
		xstream.addImplicitCollection( ShareResponseErrors.class, "errors", "error", String.class);
		return xstream.toXML(this);
	}


	/** read XML stream and returns the response object */
	public static ShareResponse fromXml(String xml)
	{
		XStream xstream = com.evrinex.framework.xstream.XStream.getXStream();
		xstream.alias("ShareResponse", ShareResponse.class);
		xstream.alias("errors", ShareResponseErrors.class);
		xstream.addImplicitCollection( ShareResponseErrors.class, "errors", "error", String.class);
		return (ShareResponse)xstream.fromXML(xml);
		
	}

	
	public static void main(String[] args) {
		ShareResponse response = new ShareResponse();
		response.url = "http://seek.example";
		response.addError("text msg");
		response.addError("text msg");

		response.toXML();
	}
	
}
