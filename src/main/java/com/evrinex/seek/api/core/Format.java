package com.evrinex.seek.api.core;

/**
 * A list of supported formats of the service.
 * 
 * @exclude_app_com
 * 
 */
public enum Format {
	/**
	 * Each name is used as a formatter class name by FormatterFactory, so renaming one breaks
	 * lookup.
	 */
	XML,
	JSON,
	JSONP
}
