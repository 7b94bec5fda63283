/*
 * Static helpers for the locale pages. Lookup tables of supported locales, country names, header
 * CSS styles and library display names are filled once from configuration properties when the
 * class loads, and only read afterwards by the code shown. Getters turn missing entries into "" or
 * hand back their input, except the CSS style lookup, which gives null. Other helpers store or
 * read the page locale and product style as request attributes, pull a category id out of a search
 * query, and build locale search and taxonomy-browse URLs.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.exception.InvalidQueryException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class LocalePageUtil {
	public static final Logger LOGGER = Logger.getLogger(LocalePageUtil.class);

	//locale list
	private static final Set<String> locales = new HashSet<String>();
	/**
	 * Keyed by locale code. The value may be null when no country name property exists, which
	 * getCountryDisplayName turns into "".
	 */
	private static final Map<String, String> countryNames = new HashMap<String, String>();
	private static final Map<String, String> countryShortNames = new HashMap<String, String>();

	/**
	 * Keyed by category display name, as CategorySearchResults.getCategoryDisplayNames returns
	 * them; getLocaleHeaderCSSStyle looks up with the same kind of key.
	 */
	private static final Map<String, String> localeHeadCSSStyles = new HashMap<String, String>();

	/**
	 * Keyed by the raw taxonomy names from the category_types property, while the property keys
	 * use StringUtil.prepareAsPropertyKey of those names.
	 */
	private static final Map<String, String> libraryFriendlyNames = new HashMap<String, String>();
	private static final Map<String, String> libraryFriendlyTaxBrowserNames = new HashMap<String, String>();

	//locale constants
	public static final String LOCALE_SEARCH_URL = PropertiesManager
			.getProperties().getProperty("com.evrinex.library.serp.url",
					"/category/locale/");

	public static final String DEFAULT_LOCALE = PropertiesManager
			.getProperties().getProperty("com.evrinex.engine.default.locale",
					"en-us");

	public static final String LACALE_PRODUCT_PREFIX = "/product/locale/";

	public static final String LOCALE_CATEGORY_PREFIX = "category";

	public static final String LOCALE_PREFIX = "locale";

	//locale related attribute
	public static final String LOCALE_PRODUCT_DISPLAY_NAME = "LOCALE_PRODUCT_DISPLAY_NAME";

	public static final String LOCALE_COUNTRY_DISPLAY_NAME = "LOCALE_COUNTRY_DISPLAY_NAME";

	public static final String IS_LOCALE_PAGE = "IS_LOCALE_PAGE";
	
	public static final String LOCALE_TAXBROSWER_DISPLAY_NAME = "LOCALE_TAXBROSWER_DISPLAY_NAME";
	
	//autodesk page components
	public static final String PAGE_LOCALE = "autodesk.page.locale";
	public static final String PAGE_PRODUCT_STYLE = "prodStyle";

	public static void setLocaleInfo(String locale, HttpServletRequest request) {
		request.setAttribute(PAGE_LOCALE, locale);
	}

	public static String getLocaleInfo(HttpServletRequest request) {
		try {
			// A missing attribute returns null. Only a value that is not a String throws
			// ClassCastException, which is caught and turned into "".
			return (String) request.getAttribute(PAGE_LOCALE);
		} catch (Exception e) {
			return "";
		}
	}

	public static String getLocaleParameter(HttpServletRequest request) {
		String locale = request.getParameter("locale");
		if (StringUtil.isEmpty(locale)) {
			// No check against the supported locales is made, so any non-empty value is returned
			// as given.
			return DEFAULT_LOCALE;
		}
		return locale;
	}

	public static String getProductStyle(HttpServletRequest request) {
		try {
			return (String) request.getAttribute(PAGE_PRODUCT_STYLE);
		} catch (Exception e) {
			return "";
		}
	}

	public static void setProductStyle(String style, HttpServletRequest request) {
		request.setAttribute(PAGE_PRODUCT_STYLE, style);
	}

	public static String getProductStyleFromTaxonomy(String taxonomy) {
		if (StringUtil.isEmpty(taxonomy)) {
			return "";
		}
		taxonomy = taxonomy.toLowerCase();
		// The text is lowercased first, so the marker matches in any case. The 5 skipped
		// characters are the length of "adsk:".
		int index = taxonomy.indexOf("adsk:");
		if (index != -1) {
			String product = taxonomy.substring(index + 5);
			String[] parts = product.split("-");
			// Only names with exactly one hyphen qualify. "a-b-c" gives "", and so does "abc" with
			// no hyphen.
			if (parts.length != 2 || parts[1].length() == 0) {
				return "";
			}
			// Camel-cases the two parts and cuts at the first dot. For example "adsk:foo-bar.x"
			// gives "foo" + "B" + "ar.x" = "fooBar.x", and then "fooBar".
			String style = parts[0] + Character.toUpperCase(parts[1].charAt(0))
					+ parts[1].substring(1);
			if (style.indexOf(".") != -1) {
				return style.substring(0, style.indexOf("."));
			} else {
				return style;
			}
		}

		return "";
	}

	public static String getProductStyleParameter(HttpServletRequest request) {
		String prodStyle = request.getParameter("prodStyle");
		if (StringUtil.isEmpty(prodStyle)) {
			return "";
		}
		return prodStyle;
	}

	public static String getCountryDisplayName(String locale) {
		String displayName = countryNames.get(locale);
		return displayName == null ? "" : displayName;
	}

	public static String getCountryShortName(String locale) {
		String shortName = countryShortNames.get(locale);
		return shortName == null ? "" : shortName;
	}

	public static boolean isSupportedLocale(String locale) {
		return locales.contains(locale);
	}

	/**
	 * Get the decoded category id from the catBrowse: term of the search query.
	 */
	public static String getCategoryIdFromSearchQuery(String q)
			throws UnsupportedEncodingException {
		String[] queryParams;
		try {
			// A query that Query rejects yields "" instead of an exception.
			queryParams = Query.getQueryParameters(q);
		} catch (InvalidQueryException e) {
			return "";
		}
		for (String param : queryParams) {
			param = param.trim();
			// The prefix match is case-sensitive and needs the trimmed term to start with it. The
			// substring skips "catBrowse:" (9 letters plus the colon), so "catBrowse:a%20b"
			// decodes to "a b".
			if (param.indexOf("catBrowse:") == 0) {
				return URLDecoder.decode(param.substring("catBrowse"
						.length()
						+ 1), Constants.DEFAULT_ENCODING);
			}

		}

		return "";
	}

	public static String getCategoryIdFromSearchQuery(
			HttpServletRequest request) throws UnsupportedEncodingException,
			InvalidQueryException {
		// The still-encoded q value is used, because the String overload decodes the category term
		// itself.
		String q = HttpUtils.getEncodedQueryParameter(request, "q");
		if (!StringUtil.isEmpty(q)) {
			return getCategoryIdFromSearchQuery(q);
		}
		return "";
	}

	public static String buildLocaleCategorySearchUrl(String catScheme,
			String catLabel, String locale) {

		try {

			// Only the label is URL-encoded; the scheme's display name and the locale are inserted
			// as they are. For example a label "a b" becomes the segment "a+b", followed by
			// "?locale=" and the locale.
			return LOCALE_SEARCH_URL
					+ "/"
					+ getCategoryDisplayNameForCategoryScheme(catScheme) + "/"
					+ URLEncoder.encode(catLabel, Constants.DEFAULT_ENCODING)
					+ "?" + LocalePageUtil.LOCALE_PREFIX + "=" + locale;
		} catch (UnsupportedEncodingException e) {
			return LOCALE_SEARCH_URL
					+ "/"
					+ getCategoryDisplayNameForCategoryScheme(catScheme) + "/"
					+ URLEncoder.encode(catLabel) + "?"
					+ LocalePageUtil.LOCALE_PREFIX + "=" + locale;
		}
	}

	public static String buildLocaleTaxonomySearchUrl(String catScheme,
			String locale) {
		try {
			// For example catScheme "a b" with locale "en-us" gives
			// "/localeTaxBrowse.htm?category=a+b&locale=en-us".
			return "/localeTaxBrowse.htm?category="
					+ URLEncoder.encode(catScheme, Constants.DEFAULT_ENCODING)
					+ "&" + LocalePageUtil.LOCALE_PREFIX + "=" + locale;

		} catch (UnsupportedEncodingException e) {
			return "/localeTaxBrowse.htm?category="
					+ URLEncoder.encode(catScheme) + "&"
					+ LocalePageUtil.LOCALE_PREFIX + "=" + locale;
		}
	}

	public static String getCategoryDisplayNameForCategoryScheme(
			String catScheme) {
		return CategorySearchResults.getCatDisplayName(catScheme);
	}

	public static String getCategorySchemeFromCategoryDisplayName(
			String catDisplayName) {
		return CategorySearchResults.getCatType(catDisplayName);
	}

	public static String getLocaleHeaderCSSStyle(String categoryDisplayName) {
		// Unlike the other lookups, a missing entry gives null rather than "" or the input.
		return localeHeadCSSStyles.get(categoryDisplayName);
	}

	public static String getDisplayNameForLibrary(String taxonomy) {
		// Falls back to the taxonomy name itself when no friendly name was configured, or when it
		// is empty.
		String displayName = libraryFriendlyNames.get(taxonomy);
		if (!StringUtil.isEmpty(displayName)) {
			return displayName;
		}
		return taxonomy;
	}
	
	public static String getTaxBrowserDisplayNameForLibrary(String taxonomy) {
		String displayName = libraryFriendlyTaxBrowserNames.get(taxonomy);
		if (!StringUtil.isEmpty(displayName)) {
			return displayName;
		}
		return taxonomy;
	}

	static {
		// Runs after the map fields above are created, because Java runs static initializers in
		// source order. The locale list is split on ";" with no trimming, so spaces around entries
		// stay part of each locale code.
		String localesProperty = PropertiesManager.getProperties().getProperty(
				"com.evrinex.engine.locales",
				"en-au;en-uk;en-nz;en-us");
		for (String locale : localesProperty.split(";")) {
			locales.add(locale);
			// look up its country name string
			String displayName = PropertiesManager.getProperties().getProperty(
					"com.evrinex.seek.country.name." + locale);
			countryNames.put(locale, displayName);

			String shortName = PropertiesManager.getProperties().getProperty(
					"com.evrinex.seek.country.short-name." + locale);
			countryShortNames.put(locale, shortName);
		}

		//populate the css styles used in the seek head nav.
		Collection<String> categorySchemes = CategorySearchResults
				.getCategoryDisplayNames();
		// A failure for one category is logged and the loop continues with the next. A missing
		// property simply stores null.
		for (String category : categorySchemes) {
			try {
				String cssStyle = PropertiesManager.getProperties()
						.getProperty(
								"com.evrinex.library.header.css.style."
										+ category);
				localeHeadCSSStyles.put(category, cssStyle);
			} catch (Exception e) {
				LOGGER.error(e);
			}

		}
		//grab library header display names
		try {
			// If category_types is not set, getProperty returns null and the split below throws.
			// The outer catch logs it, and both library maps keep whatever was added before the
			// failure, possibly nothing. The getters then return the taxonomy name unchanged.
			String taxonomyNames = PropertiesManager.getProperties()
					.getProperty("category_types");

			for (String taxonomy : taxonomyNames.split(";")) {
				String displayName = PropertiesManager.getProperties()
						.getProperty(
								"com.evrinex.library.friendly.name."
										+ StringUtil.prepareAsPropertyKey(taxonomy));
				libraryFriendlyNames.put(taxonomy, displayName);
				
				String taxBrowDisplayName = PropertiesManager.getProperties()
				.getProperty(
						"com.evrinex.library.friendly.taxBrowser.name."
								+ StringUtil.prepareAsPropertyKey(taxonomy));
				libraryFriendlyTaxBrowserNames.put(taxonomy, taxBrowDisplayName);
			}

		} catch (Exception e) {
			LOGGER.error(e);
		}
	}

}
