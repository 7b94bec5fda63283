/*
 * Names five kinds of W3C log: search query, download, seek home, product page and impression.
 */
package com.evrinex.report.tools.w3c;

public enum W3CLogType {
	SEARCH_QUERY,
	DOWNLOAD,
	SEEK_HOME,
	PRODUCT_PAGE,
	IMPRESSION
}
