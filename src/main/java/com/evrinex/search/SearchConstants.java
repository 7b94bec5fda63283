/*
 * Shared search setting: the maximum result count, kept as a string.
 */
package com.evrinex.search;

public class SearchConstants {

	public static String MAX_SEARCH_RESULTS = "20";

}
