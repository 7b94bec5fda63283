package com.evrinex.seek.common.queryparsers;

import java.util.List;

/**
 * This is an interface for query parser, which takes the
 * original query value and attribute id, and returns a list of
 * parsed values, which could also be the original value.
 */
public interface IQueryParser {
	/**
	 * Implementations get the attribute id first. Some of them ignore it.
	 */
	public List<String> parse(String attrId, String origVal);
}
