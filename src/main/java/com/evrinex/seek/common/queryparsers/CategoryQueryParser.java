package com.evrinex.seek.common.queryparsers;

import java.util.Arrays;
import java.util.List;

/**
 * Class to parse query value for category attribute
 */
public class CategoryQueryParser implements IQueryParser {

	/*
	 * Packing the original value into a list if it's a category.
	 * Currently we're doing no pre-parsing for categories.
	 */
	public List<String> parse(String attrId, String origVal) {
		// Returns a fixed-size list with one element. A null value gives a list holding null.
		return Arrays.asList(origVal);
	}
}
