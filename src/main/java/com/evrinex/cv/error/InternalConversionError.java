/*
 * Internal failure that records the info text and the local host name and IP address as message
 * parameters.
 */
package com.evrinex.cv.error;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * 
 * internal convert error class
 */
public class InternalConversionError extends AbstractConversionErrorCause {
	private static Logger LOGGER = Logger.getLogger(InternalConversionError.class);

	public InternalConversionError(String info, Throwable t) {
		super(ErrorInfoBuilder.ERROR_CODE_INTERNAL_FAIL, t);
		this.setErrorParameter("info", info);
		InetAddress addr = null;
		String ip = "";
		String hostname = "";
		try {
			addr = InetAddress.getLocalHost();
			hostname = addr.getHostName();
			ip = addr.getHostAddress();
		} catch (UnknownHostException e) {
			LOGGER.error(e);
		}
		this.setErrorParameter("hostname", hostname);
		this.setErrorParameter("ip", ip);
	}
}
