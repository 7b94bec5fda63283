package com.evrinex.seek.api.core;

import com.evrinex.seek.api.core.response.SeekResponse;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for formatter objects. A implementation of this class should all the work needed to format the response into the format expected by the client. For example, a JSONFormatter will
 * format the response into a JSON object.
 * 
 * @exclude_app_com
 * 
 */
public interface IFormatter {
	/**
	 * Formats the SeekResponse object into the needed format.
	 * 
	 * @param response
	 *            The response object.
	 * @param httpReq
	 *            HttpServletRequest object posted by the client
	 * @return A formatted string
	 */
	public abstract String format(SeekResponse response,
			HttpServletRequest httpReq);
}
