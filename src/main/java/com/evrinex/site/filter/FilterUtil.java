/*
 * Orders the filters in a FiltersResponse by a configured name ranking, and reshapes two of them
 * before ordering. The catalog filter is split by each value's "kind~value" prefix into separate
 * external and internal filters. The file type filter keeps only the values LinkUtil reports as
 * renderable, sorted by alias or extension. FILTER_ORDER_MAP is built once, when the class loads,
 * and is read by the ranking comparator. The reshaping changes the map returned by getFilters in
 * place, and the ordered result is returned as a new FiltersResponse.
 */
package com.evrinex.site.filter;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.FiltersResponse;
import com.evrinex.seek.common.entry.EntryHeaders;
import com.evrinex.seek.common.util.LinkUtil;
import com.evrinex.seek.search.engine.filters.Filter;
import com.evrinex.site.controller.SearchResultsBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public final class FilterUtil {

	private static final Logger LOGGER = Logger.getLogger(FilterUtil.class);

	public final static String CATALOG_FILTER = "catalog";
	public final static String CATALOG_EXTERNAL_FILTER = "catalogexternal";
	public final static String CATALOG_INTERNAL_FILTER = "cataloginternal";
	public final static String FILE_TYPE_FILTER = "filetype";
	public final static String CATALOG_VALUE_DELIMITER = "~";

	/**
	 * Filter names are separated by '|'; the character class stops '|' from being read as regex
	 * alternation.
	 */
	private final static String[] FILTER_ORDER_LIST = PropertiesManager.getProperties().getProperty("com.evrinex.site.ajaxhandlers.filters.order", "").split(
			"[|]");
	private final static Map<String, Integer> FILTER_ORDER_MAP = new HashMap<String, Integer>();

	static {
		// Gives each configured name its position, so "size|filetype" ranks size=0 and filetype=1;
		// a name listed twice keeps its last position.
		if (null != FILTER_ORDER_LIST && FILTER_ORDER_LIST.length > 0) {
			int order = 0;
			for (String filterName : FILTER_ORDER_LIST) {
				FILTER_ORDER_MAP.put(filterName, order);
				order++;
			}
		}
	}

	private FilterUtil() {

	}

	/**
	 * Returns the input unchanged when it is null, when there is no ranking, or when it holds
	 * fewer than two filters; in that last case the catalog and file type filters are not
	 * processed either.
	 */
	public static FiltersResponse sortFilters(FiltersResponse filtersResponse) {
		if (null == filtersResponse || null == FILTER_ORDER_MAP || FILTER_ORDER_MAP.isEmpty()) {
			return filtersResponse;
		}
		Map<String, Filter> filters = filtersResponse.getFilters();
		if (null != filters && filters.size() > 1) {
			// Preprocessing must run before the TreeMap is filled, so that the added
			// catalogexternal and cataloginternal filters are ranked and the removed catalog
			// filter is not copied.
			preprocessFilters(filters);
			// Puts catalogexternal after every other name whatever the configuration, then ranked
			// names by position, then names missing from the ranking; it never returns 0, so
			// putAll keeps every filter.
			SortedMap<String, Filter> sortedFilters = new TreeMap<String, Filter>(new Comparator<String>() {
				@Override
				public int compare(String filter1, String filter2) {
					// check for special case external filter, and if either of
					// the filters is external one, process it according to that
					if (CATALOG_EXTERNAL_FILTER.equals(filter1) && !CATALOG_EXTERNAL_FILTER.equals(filter2)) {
						return 1;
					} else if (!CATALOG_EXTERNAL_FILTER.equals(filter1) && CATALOG_EXTERNAL_FILTER.equals(filter2)) {
						return -1;
					} else if (CATALOG_EXTERNAL_FILTER.equals(filter1) && CATALOG_EXTERNAL_FILTER.equals(filter2)) {
						return -1;
					}

					// With size=0 and filetype=2, comparing filetype to size gives 2 against 0, so
					// filetype follows size; an unranked name such as color follows both.
					Integer filter1Order = FILTER_ORDER_MAP.get(filter1);
					Integer filter2Order = FILTER_ORDER_MAP.get(filter2);
					if (null == filter1Order && null == filter2Order) {
						return -1;
					} else if (null != filter1Order && null == filter2Order) {
						return -1;
					} else if (null == filter1Order && null != filter2Order) {
						return 1;
					}
					int result = filter1Order.compareTo(filter2Order);
					return (0 == result) ? -1 : result;
				}
			});
			sortedFilters.putAll(filters);
			return new FiltersResponse(sortedFilters);
		}
		return filtersResponse;
	}

	// pre-process file filters and remove any private file types, and
	// bucketize the catalog filter into external and internal filter
	private static void preprocessFilters(Map<String, Filter> filters) {
		preProcessCatalogFilter(filters);
		preProcessFileTypeFilter(filters);
	}

	/**
	 * A value may end in a count, e.g. "rvt(230)", split at the last '(' into "rvt" and "(230)".
	 * Only the part before the count goes to LinkUtil.isRenderable, and each kept value is rebuilt
	 * with its count. If no value survives, the whole filetype filter is removed.
	 */
	private static void preProcessFileTypeFilter(Map<String, Filter> filters) {
		Filter fileTypeFilter = filters.get(FILE_TYPE_FILTER);
		if (null != fileTypeFilter) {
			Collection<String> fileTypes = fileTypeFilter.getBucketizedValues();
			if (null != fileTypes && !fileTypes.isEmpty()) {
				List<String> filteredValues = new ArrayList<String>();
				// remove any file types not to be rendered on the website
				for (String fileType : fileTypes) {
					int countIndex = fileType.lastIndexOf("(");
					String aliasedFileType = fileType;
					String countStr = "";
					if (countIndex != -1) {
						aliasedFileType = fileType.substring(0, countIndex);
						countStr = fileType.substring(countIndex);
					}
					if (LinkUtil.isRenderable(aliasedFileType, null)) {
						filteredValues.add(aliasedFileType + countStr);
					}
				}

				if (null == filteredValues || filteredValues.isEmpty()) {
					// if there are no filtered file types available, then
					// remove the filter altogether
					filters.remove(FILE_TYPE_FILTER);
				} else {
					// sort the file types based on the alias. if no aliases,
					// sort on file extension
					Collections.sort(filteredValues, new Comparator<String>() {
						@Override
						public int compare(String fileType1, String fileType2) {
							// empty file types are sorted before non-empty ones
							if (StringUtil.isEmpty(fileType1) && StringUtil.isEmpty(fileType2)) {
								return 0;
							} else if (StringUtil.isEmpty(fileType1) && !StringUtil.isEmpty(fileType2)) {
								return -1;
							} else if (!StringUtil.isEmpty(fileType1) && StringUtil.isEmpty(fileType2)) {
								return 1;
							}
							// file type would be anything like rvt(230) or csv,
							// need to remove the count of values
							int countIndex1 = fileType1.lastIndexOf("(");
							if (countIndex1 != -1) {
								fileType1 = fileType1.substring(0, countIndex1);
							}

							int countIndex2 = fileType2.lastIndexOf("(");
							if (countIndex2 != -1) {
								fileType2 = fileType2.substring(0, countIndex2);
							}

							// When both sides have an alias, the aliases are compared. Otherwise a
							// side without one falls back to the text after its first '/', so
							// "application/pdf" compares as "pdf" and "csv" as itself, while a
							// side that has an alias keeps it.
							String aliasFileType1 = SearchResultsBase.getFileTypeAlias(fileType1);
							String aliasFileType2 = SearchResultsBase.getFileTypeAlias(fileType2);
							if (!StringUtil.isEmpty(aliasFileType1) && !StringUtil.isEmpty(aliasFileType2)) {
								return aliasFileType1.compareTo(aliasFileType2);
							} else {
								// sort on the file extension
								if (StringUtil.isEmpty(aliasFileType1)) {
									int slashIndex1 = fileType1.indexOf("/");
									if (slashIndex1 != -1) {
										aliasFileType1 = fileType1.substring(slashIndex1 + 1);
									} else {
										aliasFileType1 = fileType1;
									}
								}
								if (StringUtil.isEmpty(aliasFileType2)) {
									int slashIndex2 = fileType2.indexOf("/");
									if (slashIndex2 != -1) {
										aliasFileType2 = fileType2.substring(slashIndex2 + 1);
									} else {
										aliasFileType2 = fileType2;
									}
								}
								return aliasFileType1.compareTo(aliasFileType2);
							}
						}
					});
					fileTypeFilter.setBucketizedValues(filteredValues);
				}
			}
		}
	}

	/**
	 * Replaces the catalog filter with up to two filters, catalogexternal and cataloginternal;
	 * each holds the value parts of its entries plus the original spread, and a side with no
	 * entries gets no filter.
	 */
	private static void preProcessCatalogFilter(Map<String, Filter> filters) {
		Filter catalogFilter = filters.get(CATALOG_FILTER);
		if (null != catalogFilter) {
			Collection<String> allCatalogValues = null;
			allCatalogValues = catalogFilter.getBucketizedValues();
			// group the catalog values into external and internal ones
			if (null != allCatalogValues && !allCatalogValues.isEmpty()) {
				Collection<String> externalCatalogValues = new ArrayList<String>();
				Collection<String> internalCatalogValues = new ArrayList<String>();
				// Now go through and do a sanity check and remove bad values.
				for (String catalogValue : allCatalogValues) {
					String[] keyValue = catalogValue.split(CATALOG_VALUE_DELIMITER);
					if (null != keyValue && keyValue.length == 2) {
						try {
							EntryHeaders.Catalogs catalog = EntryHeaders.Catalogs.valueOf(keyValue[0].toUpperCase());
							switch (catalog) {
							case EXTERNAL:
								externalCatalogValues.add(keyValue[1]);
								break;
							case INTERNAL:
								internalCatalogValues.add(keyValue[1]);
								break;
							default:
								LOGGER.warn("Not a valid value for catalog enum: '" + keyValue + "'.");
								break;
							}
						} catch (IllegalArgumentException e) {
							LOGGER.warn("Could not get catalogs enum value from stored value in index", e);
						}
					}
				}

				// The generic catalog filter is removed whenever it had values, even if none of
				// them were valid, so the response may end up with no catalog filter at all.
				if (null != externalCatalogValues && !externalCatalogValues.isEmpty()) {
					Filter externalCatalogFilter = new Filter(CATALOG_EXTERNAL_FILTER);
					externalCatalogFilter.setBucketizedValues(externalCatalogValues);
					externalCatalogFilter.setSpread(catalogFilter.getSpread());
					filters.put(CATALOG_EXTERNAL_FILTER, externalCatalogFilter);
				}
				if (null != internalCatalogValues && !internalCatalogValues.isEmpty()) {
					Filter internalCatalogFilter = new Filter(CATALOG_INTERNAL_FILTER);
					internalCatalogFilter.setBucketizedValues(internalCatalogValues);
					internalCatalogFilter.setSpread(catalogFilter.getSpread());
					filters.put(CATALOG_INTERNAL_FILTER, internalCatalogFilter);
				}

				// remove the general catalog filter
				filters.remove(CATALOG_FILTER);

			}
		}
	}
}
