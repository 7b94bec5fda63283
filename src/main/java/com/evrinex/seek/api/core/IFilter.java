package com.evrinex.seek.api.core;

import javax.servlet.http.HttpServletRequest;

/**
 * A IFilter is used to filter out information before it is sent to the client. Once filtered, the information can be used to do transformation.
 * 
 * @exclude_app_com
 * 
 */
public interface IFilter {
	/**
	 * Returns the filtered result, which later steps may transform.
	 */
	public abstract Object filter(Object resultObj, HttpServletRequest req);
}
