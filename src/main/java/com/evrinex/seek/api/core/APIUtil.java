/*
 * Turns API request URLs into request parameters and handler objects, and builds trimmed copies of
 * entries for responses. getAPIRequestParams splits the request path into name, version, type and
 * format, and getAPIObject maps name and version to a class under
 * com.evrinex.seek.api.impl.{version}, which it loads by reflection. getCustomEntry builds a new
 * Entry holding only the requested fields. Each field is copied through a reflected getter/setter
 * pair or a registered handler, and both are set up once in the static initialiser. Per-source
 * settings come from a source_filters.properties file fetched through the file downloader and,
 * when configuration enables it, are kept in a timed cache. applyFilters runs a chain of IFilter
 * objects over a result.
 */
package com.evrinex.seek.api.core;

import com.evrinex.framework.Constants;
import com.evrinex.framework.cache.CacheFactory;
import com.evrinex.framework.cache.CacheHashtableTimer;
import com.evrinex.framework.cache.CacheReplacementNONE;
import com.evrinex.framework.cache.ICache;
import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.SeekResultsCache;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.Feed;
import com.evrinex.seek.common.entry.Item;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.Product;
import com.evrinex.seek.common.util.EntryUtil;
import com.evrinex.seek.common.util.ProductUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Every member is static; callers use the class directly.
 */
public class APIUtil {
	private static final Logger LOGGER = Logger.getLogger(APIUtil.class);
	/**
	 * Maps a field name to {getter, setter} on Entry, built in the static initialiser. Either slot
	 * is null when Entry declares no method of that name. The map is filled once during class
	 * initialisation and only read afterwards.
	 */
	private static final Map<String, Method[]> fieldNameToMethods = new HashMap<String, Method[]>();
	/**
	 * Holds the field names that have no getter/setter pair, each copied by its own handler.
	 * updateEntry consults it only when fieldNameToMethods has no complete pair for the name.
	 */
	private static final Map<String, ICustomEntryFieldHandler> fieldNameToCustomHandlers = new HashMap<String, ICustomEntryFieldHandler>();
	/**
	 * The period is configured in minutes and stored in milliseconds, so the default of 1 gives 1
	 * * 60 * 1000 = 60000.
	 */
	private static final long SOURCE_PROPERTIES_CACHE_EXPIRY_PERIOD = PropertiesManager.getProperties().getIntProperty("com.evrinex.seek.api.source.cache.expiry.period.min", 1) * 60 * 1000;
	/**
	 * Uses the same minutes-to-milliseconds conversion; the default 0 passes a delay of 0 ms to
	 * the timer cache.
	 */
	private static final long SOURCE_PROPERTIES_CACHE_INITIAL_DELAY = PropertiesManager.getProperties().getIntProperty("com.evrinex.seek.api.source.cache.initial.delay.min", 0) * 60 * 1000;
	/**
	 * Off by default. When false, no cache is created and every lookup downloads the properties
	 * file again.
	 */
	private static final boolean SOURCE_PROPERTIES_CACHE_ENABLED = PropertiesManager.getProperties().getBooleanProperty("com.evrinex.seek.api.source.cache.enabled", false);

	/**
	 * Capacity passed to CacheFactory for both the timer cache and the fallback cache.
	 */
	private static final int DEFAULT_SOURCE_PROPERTIES_CACHE_SIZE = 15;
	/**
	 * Stays null unless SOURCE_PROPERTIES_CACHE_ENABLED is set. It holds one map of property name
	 * to value per source name.
	 */
	private static ICache sourcePropertiesCache = null;

	/**
	 * Format and type written into every URL that getProductAPIUrl builds.
	 */
	public static final Format DEFAULT_PRODUCT_API_FORMAT = Format.XML;
	public static final Type DEFAULT_PRODUCT_API_TYPE = Type.PA;

	private static final String ENTRY_FIELDS_PROP_NAME = "entry.fields";
	private static final String REL_VALUES_PROP_NAME = "rel.values";
	private static final String PRODUCT_VALUES_PROP_NAME = "product.values";

	/**
	 * Selects which key of a source's properties getValuesForSource returns; toString gives that
	 * key, e.g. Rel gives "rel.values".
	 */
	private enum TypeOfValue {
		Entry, Rel, Product;

		public String toString() {
			// Every current constant has a case, so the empty default is never returned.
			String value = "";
			switch (this) {
			case Entry:
				value = ENTRY_FIELDS_PROP_NAME;
				break;
			case Rel:
				value = REL_VALUES_PROP_NAME;
				break;
			case Product:
				value = PRODUCT_VALUES_PROP_NAME;
				break;
			}
			return value;
		}
	}

	static {
		// Maps a public field name to the names of the Entry getter and setter that copy it. For
		// example, "updated" uses getUpdatedString/setUpdatedString, so the value is carried as a
		// string.
		HashMap<String, String[]> paFieldNameToEntryMethodMap = new HashMap<String, String[]>();
		paFieldNameToEntryMethodMap.put("id", new String[]{"getId", "setId"});
		paFieldNameToEntryMethodMap.put("summary", new String[]{"getSummary", "setSummary"});
		paFieldNameToEntryMethodMap.put("title", new String[]{"getTitle", "setTitle"});
		paFieldNameToEntryMethodMap.put("updated", new String[]{"getUpdatedString", "setUpdatedString"});
		paFieldNameToEntryMethodMap.put("category", new String[]{"getCategories", "setCategories"});
		paFieldNameToEntryMethodMap.put("published", new String[]{"getPublishedString", "setPublishedString"});
		paFieldNameToEntryMethodMap.put("tags", new String[]{"getTags", "setTags"});
		paFieldNameToEntryMethodMap.put("author", new String[]{"getAuthors", "setAuthors"});
		paFieldNameToEntryMethodMap.put("contributor", new String[]{"getContributors", "setContributors"});

		try {
			// get entry methods
			HashMap<String, Method> methodNameToMethodMap = new HashMap<String, Method>();
			// Only methods declared in Entry itself are found, not inherited ones. If Entry
			// overloads a name, the last one seen wins, and getDeclaredMethods gives no fixed
			// order.
			for(Method method : Entry.class.getDeclaredMethods()) {
				methodNameToMethodMap.put(method.getName(), method);
			}

			// map field type to getter and setter methods
			for(Map.Entry<String, String[]> fieldMapEntry : paFieldNameToEntryMethodMap.entrySet()) {
				Method[] getterAndSetter = new Method[2];
				getterAndSetter[0] = methodNameToMethodMap.get(fieldMapEntry.getValue()[0]);
				getterAndSetter[1] = methodNameToMethodMap.get(fieldMapEntry.getValue()[1]);
				// A method name missing from Entry leaves a null slot; updateEntry then treats
				// that field like one with no pair.
				fieldNameToMethods.put(fieldMapEntry.getKey(), getterAndSetter);
			}
		}
		catch(Exception e) {
			// After a failure the map may be only partly filled; the handlers and the cache below
			// are still set up.
			LOGGER.error(e);
		}

		// register custom field handlers
		fieldNameToCustomHandlers.put("part", new PartCustomEntryFieldHandler());
		fieldNameToCustomHandlers.put("family", new FamilyCustomEntryFieldHandler());
		fieldNameToCustomHandlers.put("mfg", new ManufNameCustomEntryFieldHandler());
		fieldNameToCustomHandlers.put("partno", new ManufPartNoCustomEntryFieldHandler());
		fieldNameToCustomHandlers.put("agg", new AggregatorCustomEntryFieldHandler());

		// create cache for source properties
		if(SOURCE_PROPERTIES_CACHE_ENABLED) {
			try {
				CacheHashtableTimer.TimerCacheCreationArgs cacheCreationArgs = new CacheHashtableTimer.TimerCacheCreationArgs(SOURCE_PROPERTIES_CACHE_EXPIRY_PERIOD, SOURCE_PROPERTIES_CACHE_INITIAL_DELAY);
				sourcePropertiesCache = CacheFactory.create(new CacheReplacementNONE(), DEFAULT_SOURCE_PROPERTIES_CACHE_SIZE, "HashtableTimer", cacheCreationArgs);
			} catch (FactoryException e) {
				LOGGER.warn("Could not create timer based expiry cache for source properties, proceeding with hashtable cache", e);
				// The fallback uses the overload without the timer arguments, so it is built with
				// no expiry period or initial delay.
				sourcePropertiesCache = CacheFactory.create(new CacheReplacementNONE(), DEFAULT_SOURCE_PROPERTIES_CACHE_SIZE);
			}
		}
	}

	// ****** public methods ********
	public static APIRequestParams getAPIRequestParams(HttpServletRequest request) {
		// Returns null for a null request, an empty path, fewer than four segments, an unknown
		// format, or no name segment. The first segment is skipped without checking its value.
		if(request == null)
			return null;

		APIRequestParams apiRequestParams = null;
		String requestURI = request.getRequestURI();
		if(StringUtil.isEmpty(requestURI))
			return null;

		// remove leading slash
		if(requestURI.startsWith("/"))
			requestURI = requestURI.substring(1);

		// expected form: /api/{name segments}/{version}[/{type}]/{format}
		if(!StringUtil.isEmpty(requestURI)) {
			// Example: "/api/catalog/search/v1/pa/xml" becomes [api, catalog, search, v1, pa,
			// xml], giving format xml, type pa, version v1 and name "catalog.search". split drops
			// trailing empty strings, so a trailing slash adds no segment.
			String[] requestSegments = requestURI.split("/");
			// Four segments is the shortest form that has a type, but four segments with a type
			// give apiNameIndex 0 and are rejected below.
			if(requestSegments != null && requestSegments.length >= 4) {
				apiRequestParams = new APIRequestParams();
				// get extension
				String responseFormat = requestSegments[requestSegments.length - 1];
				try {
					// valueOf matches only when the upper-cased text equals a Format constant name
					// exactly.
					apiRequestParams.format = Format.valueOf(responseFormat.toUpperCase());
				} catch (IllegalArgumentException e) {
					LOGGER.error("Invalid format for API Format:" + responseFormat, e);
					return null;
				}

				// get type
				int apiNameIndex = -1;
				String responseType = requestSegments[requestSegments.length - 2];
				String version = requestSegments[requestSegments.length - 3];
				try {
					// When the second-to-last segment names a Type constant, the name ends four
					// segments from the end.
					apiRequestParams.type = Type.valueOf(responseType.toUpperCase());
					apiNameIndex = requestSegments.length - 4;
				} catch (IllegalArgumentException e) {
					// no type found, use default type
					LOGGER.info("Defaulting to default transformer type");
					// Example: for [api, catalog, search, v1, xml], where "v1" is not a Type name,
					// the version becomes "v1" and apiNameIndex becomes 2.
					apiRequestParams.type = Type.DEFAULT;
					// shift version and name back by one segment
					version = requestSegments[requestSegments.length - 2];
					apiNameIndex = requestSegments.length - 3;
				}

				// An index of 0 leaves only the skipped leading segment for the name, e.g. [api,
				// v1, pa, xml].
				if(apiNameIndex < 1) {
					LOGGER.warn("Invalid API url");
					return null;
				}

				// get version
				apiRequestParams.version = version;

				// remove leading api url component
				String apiName = "";
				// Joins segments 1 through apiNameIndex with dots; indexes 1 and 2 in the example
				// give "catalog.search".
				for(int i = 1; i <= apiNameIndex; i++) {
					if(i > 1)
						apiName += ".";
					apiName += requestSegments[i];
				}
				apiRequestParams.name = apiName;
			}
		}
		return apiRequestParams;
	}

	/**
	 * Builds the product API URL for the given page. It reuses the version parsed from the current
	 * request, and always takes type and format from DEFAULT_PRODUCT_API_TYPE and
	 * DEFAULT_PRODUCT_API_FORMAT, lower-cased. Example: with version v1 and page "p/12", the page
	 * becomes "/p/12", is encoded to "%2Fp%2F12", and the URL ends in "?uri=%2Fp%2F12".
	 */
	public static String getProductAPIUrl(HttpServletRequest request, String productPageUrl) {
		if(StringUtil.isEmpty(productPageUrl) || request == null) {
			LOGGER.warn("Product page url is empty or null");
			return null;
		}

		// get request parameters
		APIRequestParams params = getAPIRequestParams(request);
		if(params == null) {
			LOGGER.warn("Could not parse request url " + request.getRequestURI());
			return null;
		}

		// get product api version
		if(StringUtil.isEmpty(params.getVersion())) {
			LOGGER.warn("Could not find product version in API " + request.getRequestURI());
			return null;
		}

		// generate product api url
		//   /api/product/{version}/{type}/{format}?uri={productPageUrl}
		String urlEncodedProductUrl = productPageUrl.startsWith("/") ? productPageUrl : "/" + productPageUrl;
		try {
			urlEncodedProductUrl = URLEncoder.encode(urlEncodedProductUrl, Constants.DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {
			LOGGER.warn("Could not URL encode with " + Constants.DEFAULT_ENCODING);
			// The one-argument encode uses the platform default charset.
			urlEncodedProductUrl = URLEncoder.encode(urlEncodedProductUrl);
		}

		// create product api url
		StringBuilder productAPIUrl = new StringBuilder();
		productAPIUrl.append("/api");
		productAPIUrl.append("/");
		productAPIUrl.append("product");
		productAPIUrl.append("/");
		productAPIUrl.append(params.getVersion());
		productAPIUrl.append("/");
		productAPIUrl.append(DEFAULT_PRODUCT_API_TYPE.toString().toLowerCase());
		productAPIUrl.append("/");
		productAPIUrl.append(DEFAULT_PRODUCT_API_FORMAT.toString().toLowerCase());
		productAPIUrl.append("?");
		productAPIUrl.append("uri");
		productAPIUrl.append("=");
		productAPIUrl.append(urlEncodedProductUrl);

		return productAPIUrl.toString();
	}

	/**
	 * Resolves the entry's display URL and delegates to getFullEntry(String). Returns null when
	 * the entry or its URL is missing.
	 */
	public static Entry getFullEntry(Entry entry) {
		if(entry == null)
			return null;

		String productPageUrl = ProductUtils.getDisplayURLFromEntry(entry);
		if(StringUtil.isEmpty(productPageUrl)) {
			LOGGER.warn("Could not get product page url for entry. ID: " + entry.getId());
			return null;
		}

		return getFullEntry(productPageUrl);
	}

	/**
	 * Checks SeekResultsCache first, keyed by page URL. On a miss it builds the entry with
	 * EntryUtil.getEnrichedEntry and stores whatever that returned under the same key before
	 * returning it.
	 */
	public static Entry getFullEntry(String productPageUrl) {
		if(StringUtil.isEmpty(productPageUrl)) {
			LOGGER.warn("Product page url cannot be empty or null");
			return null;
		}

		Entry fullEntry = SeekResultsCache.getFromEntryCache(productPageUrl);
		if(fullEntry == null) {
			fullEntry = EntryUtil.getEnrichedEntry(productPageUrl);
			SeekResultsCache.setIntoEntryCache(productPageUrl, fullEntry);
		}

		return fullEntry;
	}

	/**
	 * Runs the filters in list order; each receives the previous filter's output and the same
	 * request. Null list entries are skipped, and a null result stops the chain and is returned.
	 * With no filters or a null object, the input comes back unchanged.
	 */
	public static Object applyFilters(List<IFilter> filters, Object object, HttpServletRequest request){
		if(filters == null || filters.isEmpty() || object == null)
			return object;

		for(IFilter filter : filters) {
			if(filter == null)
				continue;

			object = filter.filter(object, request);
			if(object == null)
				break;
		}
		return object;
	}

	/**
	 * Returns null, not the original, when customFields is null or empty. Otherwise originalEntry
	 * must be non-null, because its links are read first. Field names are then copied in array
	 * order, and unknown names are logged and skipped, so the result holds the links plus only the
	 * listed fields that could be copied.
	 */
	public static Entry getCustomEntry(String customFields[], Entry originalEntry) {
		Entry modifiedEntry = null;

		if(customFields != null && customFields.length > 0) {
			modifiedEntry = new Entry();
			// copy links
			modifiedEntry.setLinks(originalEntry.getLinks());

			// set custom fields
			for(String field : customFields) {
				updateEntry(field, originalEntry, modifiedEntry);
			}
		}

		return modifiedEntry;
	}

	/**
	 * Each of these three getters returns one value from the source's properties file
	 * ("entry.fields", "rel.values" or "product.values"). They return null when the source is
	 * empty, the file cannot be read, or the key is absent or blank.
	 */
	public static String getEntryFieldsForSource(String source) {
		return getValuesForSource(source, TypeOfValue.Entry);
	}

	public static String getRelValuesForSource(String source) {
		return getValuesForSource(source, TypeOfValue.Rel);
	}

	public static String getProductValuesForSource(String source) {
		return getValuesForSource(source, TypeOfValue.Product);
	}

	/**
	 * Example: name "catalog.search" with version "v1" loads
	 * com.evrinex.seek.api.impl.v1.catalog.Search. Only the last segment is capitalised. The
	 * class needs an accessible no-argument constructor. Any failure is logged and null is
	 * returned.
	 */
	public static APIBase getAPIObject(APIRequestParams apiInfo) {
		if(apiInfo == null || StringUtil.isEmpty(apiInfo.getName()) || StringUtil.isEmpty(apiInfo.getVersion())) {
			LOGGER.error("API request parameters are empty or api name or api version is not defined");
			return null;
		}

		try {
			String apiClassName = null;
			String apiName = apiInfo.getName();

			// Only the text after the last dot is capitalised; earlier segments stay as given and
			// become package names.
			if(apiName.contains(".")) {
				int lastDotIndex = apiName.lastIndexOf(".");
				String clazz = apiName.substring(lastDotIndex + 1);
				clazz = clazz.substring(0, 1).toUpperCase() + clazz.substring(1);
				apiClassName = apiName.substring(0, lastDotIndex + 1) + clazz;
			}
			else {
				// A single-segment name such as "search" becomes "Search".
				apiClassName = apiName.substring(0, 1).toUpperCase() + apiName.substring(1);
			}

			apiClassName = "com.evrinex.seek.api.impl." + apiInfo.getVersion() + "." + apiClassName;
			return (APIBase)Class.forName(apiClassName).newInstance();
		} catch (ClassNotFoundException e) {
			LOGGER.error(e);
		} catch (InstantiationException e) {
			LOGGER.error(e);
		} catch (IllegalAccessException e) {
			LOGGER.error(e);
		} catch (ClassCastException e) {
			LOGGER.error(e);
		} catch (StringIndexOutOfBoundsException e) {
			LOGGER.error(e);
		}
		return null;
	}

	// ******** private methods ********

	@SuppressWarnings("unchecked")
	private static String getValuesForSource(String source, TypeOfValue typeOfValue) {
		// Uses the cache only when it was created. The whole property map of a source is cached
		// under the source name, so the three public getters share one download per source.
		if(StringUtil.isEmpty(source))
			return null;

		Map<String, String> sourceValuesProperties = null;
		if(sourcePropertiesCache != null && SOURCE_PROPERTIES_CACHE_ENABLED) {
			// look up cache (may be null)
			sourceValuesProperties = null;
			Object values = sourcePropertiesCache.get(source);
			// cache hit
			if(values != null && values instanceof Map<?, ?>) {
				try {
					sourceValuesProperties = (Map<String, String>)values;
				}
				catch (ClassCastException ignore) {
					sourceValuesProperties = null;
				}
			}

			// A failed load returns null and is not cached, so the next call tries the file again.
			if(sourceValuesProperties == null) {
				sourceValuesProperties = getSourceProperties(source);
				if(sourceValuesProperties != null)
					sourcePropertiesCache.set(source, sourceValuesProperties);
			}
		}
		else
			sourceValuesProperties = getSourceProperties(source);

		// typeOfValue.toString() supplies the property key, e.g. Entry gives "entry.fields".
		return sourceValuesProperties != null ? sourceValuesProperties.get(typeOfValue.toString()) : null;
	}

	private static Map<String, String> getSourceProperties(String source) {
		// Reads {API_SOURCE_FILES_DIR}/{source}/source_filters.properties through the file
		// downloader; e.g. source "books" gives .../books/source_filters.properties. Returns null
		// when the stream is null, the file has no properties, or a PersistenceException or
		// IOException occurs.
		if(StringUtil.isEmpty(source))
			return null;

		InputStream sourcePropertiesStream = null;
		try {
			// get source properties
			StringBuilder sourcePropertiesStreamKey = new StringBuilder();
			sourcePropertiesStreamKey.append(APIConstants.API_SOURCE_FILES_DIR).append("/").append(source).append("/").append("source_filters.properties");
			IFileDownloader downloader = FileFactory.getDownloaderInstance();
			sourcePropertiesStream = downloader.downloadAsStream(sourcePropertiesStreamKey.toString());
			if(sourcePropertiesStream == null)
				return null;

			// load properties
			Properties properties = new Properties();
			properties.load(sourcePropertiesStream);
			if(properties.isEmpty())
				return null;

			// extract properties
			Enumeration<?> propNames = properties.propertyNames();
			Map<String, String> sourceProperties = new HashMap<String, String>();
			while(propNames.hasMoreElements()) {
				String propName = (String)propNames.nextElement();
				String propValue = properties.getProperty(propName);
				// Blank values are dropped, so getValuesForSource treats those keys as absent.
				if(StringUtil.isEmpty(propValue)) {
					continue;
				}
				sourceProperties.put(propName, propValue);
			}
			return sourceProperties;
		} catch (PersistenceException ignore) {
		} catch(IOException ignore) {
		} finally {
			// Runs on every path, including the early returns, so a stream that was opened is
			// always closed.
			IOUtils.close(sourcePropertiesStream);
		}
		return null;
	}

	private static void updateEntry(String field, Entry originalEntry, Entry modifiedEntry) {
		// Prefers the reflected getter/setter pair and uses a handler only when that pair is
		// missing or has a null slot. A null or empty field, or a null original or target entry,
		// makes the call do nothing.
		if(StringUtil.isEmpty(field) || originalEntry == null || modifiedEntry == null) {
			return;
		}

		Method[] methods = fieldNameToMethods.get(field);
		if(methods == null || methods.length != 2 || methods[0] == null || methods[1] == null) {
			// use customEntryFieldHanlder to update this field
			ICustomEntryFieldHandler customEntryFieldHandler = fieldNameToCustomHandlers.get(field);
			if(customEntryFieldHandler == null) {
				LOGGER.warn(String.format("Could not get \"getter\" and \"setter\" methods or custom field handler for field: %s", field));
				return;
			}
			customEntryFieldHandler.updateEntry(originalEntry, modifiedEntry);
			return;
		}
		else {
			Object getResult = null;
			// invoke getter
			getResult = invokeMethodSafely(methods[0], originalEntry, new Object[0]);
			// A null from the getter, whether from a null value or a failed call, leaves the
			// target field untouched.
			if(getResult == null) {
				// cannot work without result
				return;
			}

			// invoke setter
			invokeMethodSafely(methods[1], modifiedEntry, new Object[] {getResult});
		}
	}

	/**
	 * Returns the method's result. It returns null for a null method or target, and for any
	 * access, argument or invocation failure, which is logged. Callers cannot tell a null return
	 * from a failure.
	 */
	private static Object invokeMethodSafely(Method method, Object object, Object[] args) {
		if(method == null || object == null) {
			return null;
		}

		Object result = null;

		try {
			result = method.invoke(object, args);
		} catch (IllegalAccessException e) {
			LOGGER.error(e);
			result = null;
		} catch (IllegalArgumentException e) {
			LOGGER.error(e);
			result = null;
		} catch (InvocationTargetException e) {
			LOGGER.error(e);
			result = null;
		}

		return result;
	}

	/**
	 * Copies one field that has no getter/setter pair from the original entry to the target entry.
	 */
	private interface ICustomEntryFieldHandler {
		/**
		 * First argument is the original entry to copy from
		 * Second argument is where the field is to be set
		 * @param entry
		 * @param modifiedEntry
		 */
		void updateEntry(Entry entry, Entry modifiedEntry);
	}

	/**
	 * Sets the original item reference on the target when the subclass accepts the item's runtime
	 * type. Otherwise the target's item is left unchanged.
	 */
	private abstract static class ItemCustomEntryFieldHandler implements ICustomEntryFieldHandler {
		@Override
		public void updateEntry(Entry originalEntry, Entry modifiedEntry) {
			if(originalEntry == null || modifiedEntry == null)
				return;

			Item item = originalEntry.getItem();
			if(item != null && canSetItem(item))
				modifiedEntry.setItem(item);
		}

		protected abstract boolean canSetItem(Item item);
	}

	/**
	 * Handler for "part"; it accepts only Part items.
	 */
	private static class PartCustomEntryFieldHandler extends ItemCustomEntryFieldHandler {
		@Override
		protected boolean canSetItem(Item item) {
			return item instanceof Part;
		}
	}

	/**
	 * Handler for "family"; it accepts only Family items.
	 */
	private static class FamilyCustomEntryFieldHandler extends ItemCustomEntryFieldHandler {
		@Override
		protected boolean canSetItem(Item item) {
			return item instanceof Family;
		}
	}

	/**
	 * Builds a new item of the original's runtime class, copies one field into it through
	 * updateItem, and sets it as the target's item. The new item carries that field plus whatever
	 * its constructor sets. canUpdateItem runs first; when it returns false, the target is left
	 * unchanged.
	 */
	private abstract static class CustomItemFieldHandler implements ICustomEntryFieldHandler {
		@Override
		public void updateEntry(Entry originalEntry, Entry modifiedEntry) {
			if(originalEntry == null || modifiedEntry == null)
				return;

			// set custom fields
			Item originalItem = originalEntry.getItem();
			if(originalItem == null)
				return;
			if(!canUpdateItem(originalItem))
				return;

			// copy item
			Item modifiedItem = null;
			try {
				// Needs an accessible no-argument constructor on the item's class. On failure the
				// error is logged and nothing is set.
				modifiedItem = originalItem.getClass().newInstance();
			} catch (IllegalAccessException e) {
				LOGGER.warn("copy could not be executed", e);
				return;
			} catch (InstantiationException e) {
				LOGGER.warn("copy could not be executed", e);
				return;
			}

			// update modified item
			updateItem(originalItem, modifiedItem);

			// set modified item
			modifiedEntry.setItem(modifiedItem);
		}

		protected abstract void updateItem(Item originalItem, Item modifiedItem);
		protected abstract boolean canUpdateItem(Item originalItem);
	}

	/**
	 * Handler for "mfg"; it applies only to Product items with a non-empty manufacturer and copies
	 * that value alone.
	 */
	private static class ManufNameCustomEntryFieldHandler extends CustomItemFieldHandler {
		@Override
		protected void updateItem(Item originalItem, Item modifiedItem) {
			if(originalItem instanceof Product && modifiedItem instanceof Product)
				((Product)modifiedItem).setManufacturer(((Product)originalItem).getManufacturer());
		}

		@Override
		protected boolean canUpdateItem(Item originalItem) {
			if(originalItem instanceof Product && !StringUtil.isEmpty(((Product)originalItem).getManufacturer())) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Handler for "partno"; it follows the same pattern for the manufacturer part number.
	 */
	private static class ManufPartNoCustomEntryFieldHandler extends CustomItemFieldHandler {
		@Override
		protected void updateItem(Item originalItem, Item modifiedItem) {
			if(originalItem instanceof Product && modifiedItem instanceof Product)
				((Product)modifiedItem).setManufPartNo(((Product)originalItem).getManufPartNo());
		}

		@Override
		protected boolean canUpdateItem(Item originalItem) {
			if(originalItem instanceof Product && !StringUtil.isEmpty(((Product)originalItem).getManufPartNo())) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Handler for "agg". It gives the target a new Feed holding only the original's feed id. The
	 * id comes from getFeedId or, when that is empty, from the original's Feed; nothing is set if
	 * neither yields an id.
	 */
	private static class AggregatorCustomEntryFieldHandler implements ICustomEntryFieldHandler {
		@Override
		public void updateEntry(Entry originalEntry, Entry modifiedEntry) {
			if(originalEntry == null || modifiedEntry == null)
				return;

			// get original feed id
			String originalFeedId = originalEntry.getFeedId();
			if(StringUtil.isEmpty(originalFeedId)) {
				Feed originalFeed = originalEntry.getFeed();
				if(originalFeed == null)
					return;
				originalFeedId = originalFeed.getId();
			}

			if(StringUtil.isEmpty(originalFeedId))
				return;

			// set modified original id
			Feed modifiedFeed = new Feed();
			modifiedFeed.setId(originalFeedId);
			modifiedEntry.setFeed(modifiedFeed);
		}
	}

	/**
	 * Holds the result of getAPIRequestParams, which sets these private fields directly because
	 * the class is nested in APIUtil. The LITE and XML defaults are overwritten on every
	 * successful parse.
	 */
	public static class APIRequestParams {
		private String name = null;
		private String version = null;
		private Type type = Type.LITE;
		private Format format = Format.XML;

		public String getName() {
			return name;
		}
		public String getVersion() {
			return version;
		}
		public Type getType() {
			return type;
		}
		public Format getFormat() {
			return format;
		}
	}
}
