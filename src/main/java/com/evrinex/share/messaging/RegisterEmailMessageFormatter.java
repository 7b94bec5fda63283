/*
 * Email formatter for registration messages. It declares names for the USERNAME, LOGO and
 * COMPANYNAME parameters but formats exactly as its parent does.
 */
package com.evrinex.share.messaging;

import com.evrinex.framework.exception.MessagingException;
import com.evrinex.framework.servlets.messaging.DefaultEmailMessageFormatter;

import java.util.Map;

public class RegisterEmailMessageFormatter extends DefaultEmailMessageFormatter {
	// parameters
	public static final String USERNAME = "USERNAME";
	public static final String LOGO = "LOGO";
	public static final String COMPANYNAME = "COMPANYNAME";
	
	public RegisterEmailMessageFormatter(String instruction)
	throws MessagingException {
		super(instruction);
	}
	
	/**
	 * The parameters pass through unchanged, so callers must fill the named entries themselves.
	 */
	public Object format(Map<String, Object> parameters)
	throws MessagingException {
		return super.format(parameters);
	}
}
