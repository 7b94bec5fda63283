/*
 * Holds the string keys used as names for metrics, web-context labels and metric fields across
 * search, download, crawl, categorization, exception and indexing metrics. Several constants share
 * one value, so once recorded they cannot be told apart.
 */
package com.evrinex.search.metrics;

public class MetricConstants {

	public static final String WEB_CONTEXT_UID = "UID";
	public static final String WEB_CONTEXT_REMOTEIP = "remote-ip";
	public static final String WEB_CONTEXT_PRODID = "prod-id";
	public static final String WEB_CONTEXT_UUID = "UUID";
	public static final String WEB_CONTEXT_REFERER = "referer";
	
	/**
	 * Metric names for the main operations; the value "download" is also used by
	 * METRIC_DOWNLOAD_TYPE_DOWNLOAD.
	 */
	public static final String METRIC_DOWNLOAD = "download";
	public static final String METRIC_SEARCH = "search-query";
	public static final String METRIC_CRAWL = "crawl";
	public static final String METRIC_PROCESS = "process";
	public static final String METRIC_INDEX = "index";
	
	// download constants
	public static final String METRIC_DOWNLOAD_URL = "url";
	/**
	 * Shares the value "feed-id" with METRIC_FEEDID.
	 */
	public static final String METRIC_DOWNLOAD_FEEDID = "feed-id";
	/**
	 * Shares the value "entry-id" with METRIC_ENTRYID and METRIC_INDEX_BOOST_ENTRYID.
	 */
	public static final String METRIC_DOWNLOAD_ENTRYID = "entry-id";	
	public static final String METRIC_DOWNLOAD_MANUFACTURER = "manufacturer";
	public static final String METRIC_DOWNLOAD_FILETYPE = "filetype";

	/**
	 * The download-type field takes one of the METRIC_DOWNLOAD_TYPE_* values below.
	 */
	public static final String METRIC_DOWNLOAD_TYPE = "download-type";
	public static final String METRIC_DOWNLOAD_MFD_ID = "mfd_id";
	public static final String METRIC_LINK_TYPE = "link-type";

	//download types
	public static final String METRIC_DOWNLOAD_TYPE_DOWNLOAD = "download";
	/**
	 * Download-type values, not field names.
	 */
	public static final String METRIC_DOWNLOAD_TYPE_IDROP = "idrop";
	public static final String METRIC_DOWNLOAD_TYPE_MFD = "mfd";
	//link types
	public static final String METRIC_LINKS_TYPE_CONFIG = "configuration";
	
	//search constants
	public static final String METRIC_SEARCH_SOURCE = "Source";
	public static final String METRIC_SEARCH_KEYWORDS = "keywords";
	public static final String METRIC_SEARCH_HITS = "hits";
	public static final String METRIC_SEARCH_FILTERS = "filters";
	public static final String METRIC_SEARCH_START_AT = "startAt";
	public static final String METRIC_SEARCH_MAX_RESULTS = "maxResults";
	public static final String METRIC_SEARCH_SORTKEY = "sortKey";
	public static final String METRIC_SEARCH_SORTDIR = "sortDir";
	public static final String METRIC_SEARCH_CATEGORY = "category";
	public static final String METRIC_SEARCH_CATEGORY_CANONICAL = "canonicalCategory";
	public static final String METRIC_SEARCH_CACHED = "cached";
	public static final String METRIC_SEARCH_ENCODER = "encoder";
	public static final String METRIC_SEARCH_QUERY_LANGUAGE = "query-language";
	public static final String METRIC_SEARCH_RESULTS = "search-results";
	public static final String METRIC_SEARCH_QUERY = "query-string";
	
	// crawl constants
	public static final String METRIC_ENTRY_INVALID = "entry-invalid";
	public static final String METRIC_ENTRIES_NUMBER = "entries-number";
	public static final String METRIC_FAIL_REASON = "fail-reason";
	public static final String METRIC_FAIL_CLASS = "fail-class";
	//for entry-invalid and fail
	public static final String METRIC_ENTRYID = "entry-id";
	//for entry-invalid and fail
	public static final String METRIC_FEEDID = "feed-id";
	public static final String METRIC_INFO = "info";
	
	// categorization constants
	public static final String METRIC_CATEGORIZE = "categorize";
	/**
	 * The key keeps this exact spelling; a reader looking for the field must match it character
	 * for character.
	 */
	public static final String METRIC_CATEGORIZE_CANONICAL_CATEGORY = "canoncial-category";
	public static final String METRIC_CATEGORIZE_SCHEME = "scheme";
	public static final String METRIC_CATEGORIZE_MAPPED_TERM = "mapped-category";
	public static final String METRIC_NORMALIZE_ATTRIBUTE = "normalize-attribute";
	public static final String METRIC_PRIMITIVE_ATTRIBUTE = "primitive-attribute";
	public static final String METRIC_NORMALIZED_ATTRIBUTE = "normalized-attribute";
	
	// exception handlers constants
	public static final String METRIC_EXCEPTION = "exception";
	public static final String METRIC_EXCEPTION_COMMAND = "command";
	public static final String METRIC_EXCEPTION_PARAMS = "params";
	public static final String METRIC_EXCEPTION_MESSAGE = "message";
	public static final String METRIC_EXCEPTION_CLASS = "class";
	
	// Indexing constants
	// metrics for document 
	public static final String METRIC_INDEX_BOOST = "index-boost";
	public static final String METRIC_INDEX_BOOST_ENTRYID = "entry-id";
	public static final String METRIC_INDEX_BOOST_FIELDNAME = "field-name";
	public static final String METRIC_INDEX_BOOST_FIELDLEN = "field-length";
	public static final String METRIC_INDEX_BOOST_NGRAM = "boost-wordcount";
	public static final String METRIC_INDEX_BOOST_THUMBNAIL = "boost-thumb";
	public static final String METRIC_INDEX_BOOST_LIGHTHOUSE = "boost-lighthouse";
	public static final String METRIC_INDEX_BOOST_MANUFPARTNO = "boost-manufpartno";
	public static final String METRIC_INDEX_BOOST_ATTRIBUTES = "boost-attrs";
	public static final String METRIC_INDEX_BOOST_DOWNLOADS = "boost-downloads";
	public static final String METRIC_INDEX_BOOST_EXTENSIONS = "boost-extensions";
	public static final String METRIC_INDEX_BOOST_CATEGORYDEPTH = "boost-categorydepth";
	public static final String METRIC_INDEX_BOOST_MANUFACTURED = "boost-manufactured";
	public static final String METRIC_INDEX_BOOST_TOTAL = "boost-total";

	//Product page constants
	public static final String METRIC_PRODUCT_PAGE_SEEK = "seek";
	public static final String METRIC_PRODUCT_PAGE_BASE = "base";
	public static final String METRIC_PRODUCT_PAGE_CUSTOM = "custom";
	public static final String METRIC_PRODUCT_PAGE_UNKNOWN = "unknown";
	
}
