/*
 * Holds request parameter names and path fragments shared by the product API servlets, plus two
 * enums that parse the responseFormat and urlInclusionMethod values.
 */
package com.evrinex.seek.api.product;

import com.evrinex.framework.util.StringUtil;

public class ProductServletsConstants {
	public static final String RESPONSE_FORMAT = "responseFormat";
	public static final String AGGREGATOR = "agg";
	public static final String MANUFACTURER = "manuf";
	public static final String USER = "user";
	public static final String PRODUCT_PAGE_URL = "productUrl";
	public static final String PRODUCT_PAGE_MODE = "initialMode";
	public static final String PRODUCT_PAGE_BARE_MODE = "bare";
	public static final String CUSTOM_PRODUCT_PAGE_API_SERVLET = "seek/api/product/page";
	public static final String CUSTOM_DIR = "/custom";
	/**
	 * ProductPage inserts this after the product directory when it builds a redirect.
	 */
	public static final String BASE_DIR = "/base";
	public static final String FONT_COLOR = "fontColor";
	public static final String LINE_COLOR = "lineColor";
	public static final String DOWNLOAD_PANE_HEADER_COLOR = "dpHeaderColor";
	public static final String URL_INCLUSION_METHOD = "urlInclusionMethod";

	public static enum ResponseFormat {
		UNKNOWN, XML, REDIRECT;

		/**
		 * Matches case-insensitively; null, empty or any other text gives UNKNOWN rather than an
		 * exception, and ProductPage and ProductList answer UNKNOWN with an error message.
		 */
		public static ResponseFormat parse(String format) {
			ResponseFormat returnFormat = UNKNOWN;

			if (!StringUtil.isEmpty(format)) {
				if (format.equalsIgnoreCase("XML")) {
					returnFormat = XML;
				} else if (format.equalsIgnoreCase("REDIRECT")) {
					returnFormat = REDIRECT;
				}
			}
			return returnFormat;
		}
	};
	
	public static enum UrlInclusionMethod {
		/**
		 * parse matches the spelling "EMBEDED" exactly as written, so "EMBEDDED" gives UNKNOWN.
		 */
		UNKNOWN, EMBEDED, BRANDED;

		/**
		 * Unmatched input gives UNKNOWN, which ProductList then treats as EMBEDED.
		 */
		public static UrlInclusionMethod parse(String method) {
			UrlInclusionMethod inclusionMethod = UNKNOWN;

			if (!StringUtil.isEmpty(method)) {
				if (method.equalsIgnoreCase("EMBEDED")) {
					inclusionMethod = EMBEDED;
				} else if (method.equalsIgnoreCase("BRANDED")) {
					inclusionMethod = BRANDED;
				}
			}
			return inclusionMethod;
		}
	};
}
