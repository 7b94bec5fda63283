package com.evrinex.seek.api.core;

import com.evrinex.seek.api.core.response.SeekResponse;

import javax.servlet.http.HttpServletRequest;

/**
 * A transformer is used to transform the raw fields present in a concept to values which might be more understandable and acceptable to clients.
 * 
 * @exclude_app_com
 * 
 */
public interface IResultTransformer {
	/**
	 * Returns a SeekResponse, so its output can be handed to an IFormatter.
	 */
	public abstract SeekResponse transform(SeekResponse response,
			HttpServletRequest httpReq);
}
