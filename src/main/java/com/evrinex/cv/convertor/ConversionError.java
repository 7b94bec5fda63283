/*
 * Conversion exception holding error text, error code and job ID, which round-trips through XML as
 * an Error element with those three as attributes. One shared XStream instance, set up from this
 * class's annotations when the class loads, serves both toXML and fromXML.
 */
package com.evrinex.cv.convertor;

import com.evrinex.cv.ConversionException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * ConversionError is an exception during conversion
 */
@XStreamAlias("Error")
public class ConversionError extends ConversionException {

	@XStreamAsAttribute
	private String errorInfo;
	
	@XStreamAsAttribute
	private String errorCode;
	
	@XStreamAsAttribute
	private String jobId;
	
	private static XStream xstream = new XStream();

	static {
		xstream.autodetectAnnotations(true);
		xstream.processAnnotations(ConversionError.class);
	}

	/**
	 * The type argument is stored as the error code, and the exception message embeds all three
	 * values.
	 */
	public ConversionError(String errorInfo, String type, String jobId) {
		super("Job '" + jobId + "' get exception '" + type + "', detail '"
				+ errorInfo + "'.");
		this.errorInfo = errorInfo;
		this.errorCode = type;
		this.jobId = jobId;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorInfo;
	}
	
	public String getJobId() {
		return jobId;
	}
	
	public static ConversionError fromXML(String xml) {
		return (ConversionError) xstream.fromXML(xml);
	}
	
	public String toXML() {
		return xstream.toXML(this);
	}
}
