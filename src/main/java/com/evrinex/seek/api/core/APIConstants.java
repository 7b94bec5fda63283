/*
 * Holds the request parameter names, value limits, field names and paths that the API code shares.
 * Most values are literals. The data directory paths and the allowed rel and source values are
 * read from PropertiesManager once, when the class initializes, and the defaults shown apply when
 * a property is unset. The allowed-value arrays are split on the pipe character and turned into
 * sets by createPropertySet. Declaration order matters here: each set must be declared after its
 * array.
 */
package com.evrinex.seek.api.core;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Constants used across API domain
 */
public class APIConstants {

    /**
     * Base package of the API
     */
    public static final String BASE_API_PACKAGE = "com.evrinex.seek.api";
    public static final String BASE_API_IMPL_PACKAGE = "com.evrinex.seek.api.impl";

    public static final String TRANSFORMERS_PACKAGE_NAME = "transformers";
    public static final String FORMATTERS_PACKAGE_NAME = "formatters";
    public static final String FILTERS_PACKAGE_NAME = "filters";

    public static final String PRODUCT_API_NAME = "product";

    /**
     * PRODUCT_API_URL equals BASE_API_URL followed by a slash and PRODUCT_API_NAME, so changing
     * either of those leaves it out of step.
     */
    public static final String BASE_API_URL = "/api";
    public static final String PRODUCT_API_URL = "/api/product";

    /**
     * Name of the URI parameter in an HTTP request.
     */
    public static final String URL_PARAM = "uri";

    public static final String FEED_NAME = "feedName";

    public static final String REL_PARAM = "rel";

    public static final String PRODUCT_PARAM = "product";
    public static final String SOURCE_PARAM = "source";
    public static final String TAXONOMY_PARAM = "taxonomy";
    public static final String CATEGORY_PARAM = "category";
    public static final String TREE_PARAM = "full";

    public static final String QUERY_PARAM = "q";
    public static final String START_INDEX_PARAM = "startIndex";
    public static final String COUNT_PARAM = "count";
    public static final String SORT_BY_PARAM = "sortBy";
    public static final String SORT_ORDER_PARAM = "sortOrder";
    public static final String SORT_ORDER_ASCENDING = "asc";
    public static final String SORT_ORDER_DESCENDING = "desc";

    public static final String GROUP_BY_PARAM = "groupBy";
    public static final String GROUP_BY_MANUFACTURER = "manufacturer";

    public static final String INCLUDE_COUNT_PARAM = "includeCount";
    public static final String SPREAD_CUT_OFF_PARAM = "spreadCutoff";
    public static final String BIN_PARAM = "bin";

    public static final String ID_PARAM = "id";

    public static final String PASSWORD_PARAM = "password";

    public static final String LOCALE_PARAM = "locale";

    public static final String DEFAULT_TAXONOMY = "std:oc1";

    /**
     * Lower and upper bounds, paired by name; this class only declares them and does no checking
     * itself.
     */
    public static final int MINIMUM_SEARCH_RESULT_COUNT = 0;
    public static final int MAXIMUM_SEARCH_RESULT_COUNT = 100;

    public static final int MINIMUM_SPREAD_CUT_OFF = 1;
    public static final int MAXIMUM_SPREAD_CUT_OFF = 100;

    public static final int MINIMUM_BIN_SIZE = 0;
    public static final int MAXIMUM_BIN_SIZE = 15;
    public static final int DEFAULT_BIN_SIZE = 7;

    // Customize response
    public static final String CUSTOM_FIELDS_PARAM = "fields";
    public static final String CUSTOM_FIELDS_PARAM_SEPARATOR = ",";

    // Search related constants
    public static final int DEFAULT_SEARCH_COUNT = 20;
    public static final int DEFAULT_SEARCH_START_INDEX = 0;
    public static final String DEFAULT_SEARCH_QUERY_LANGUAGE = "en-US";

    // Search specific field names
    public static final String AGG_FIELD = "agg";

    // Search specific atom field names
    public static final String ENTRY_ID_FIELD = "id";
    public static final String ENTRY_SUMMARY_FIELD = "summary";
    public static final String ENTRY_TITLE_FIELD = "title";
    public static final String ENTRY_UPDATED_FIELD = "updated";
    public static final String ENTRY_CATEGORY_FIELD = "category";
    public static final String ENTRY_PUBLISHED_FIELD = "published";

    public static final String ENTRY_TAGS_FIELD = "tags";
    public static final String ENTRY_AUTHOR_FIELD = "author";
    public static final String ENTRY_CONTRIBUTOR_FIELD = "contributor";

    // For customize response
    public static final String PART_FIELD = "part";
    public static final String FAMILY_FIELD = "family";
    public static final String MANUF_PART_NO_FIELD = "partno";
    public static final String MANUF_NAME_FIELD = "mfg";


    public static final String API_RESPONSE_CLASS_NAME_SUFFIX = "Response";

    /**
     * The three parts are joined with no separator, so each property must carry its own leading
     * slash; with all three unset the result is /data/content/api.
     */
    public static final String API_DIR = PropertiesManager.getProperties().getProperty("com.evrinex.data.dir","/data") +
            PropertiesManager.getProperties().getProperty("hosted.data.dir", "/content") +
            PropertiesManager.getProperties().getProperty("com.evrinex.seek.api.dir","/api");

    /**
     * With the defaults this becomes /data/content/api/source; API_SOURCE_FILE_NAME is a bare name
     * kept separate from it.
     */
    public static final String API_SOURCE_FILES_DIR =
            API_DIR + PropertiesManager.getProperties().getProperty("com.evrinex.seek.api.source.dir","/source");
    public static final String API_SOURCE_FILE_NAME = "source_filters.properties";

    /**
     * The pattern [|] matches a literal pipe, so a value like a|b yields {a, b}; an unset property
     * splits to a single empty element.
     */
    public static final String[] ALLOWED_REL_VALUES =
            PropertiesManager.getProperties().getProperty("com.evrinex.seek.api.rel.values", "").split("[|]");

    /**
     * Built from ALLOWED_REL_VALUES with preserveOrder false, so the set's iteration order is not
     * defined.
     */
    public static final Set<String> ALLOWED_REL_VALUES_SET = createPropertySet(ALLOWED_REL_VALUES, false);

    public static final String[] ALLOWED_SOURCE_VALUES =
        PropertiesManager.getProperties().getProperty("com.evrinex.seek.api.source.values", "").split("[|]");

    public static final Set<String> ALLOWED_SOURCE_VALUES_SET = createPropertySet(ALLOWED_SOURCE_VALUES, false);

    /**
     * Returns null when the array is null or has no elements, and otherwise a set of its non-empty
     * entries. A property made only of pipes, such as |, splits to an empty array and gives null,
     * while an unset property gives an empty set.
     */
    private static Set<String> createPropertySet(String[] propValues, boolean preserveOrder) {
        Set<String> propSet = null;
        if (propValues != null && propValues.length > 0) {
            // LinkedHashSet keeps the entries in array order and HashSet does not; both fields
            // here pass false.
            propSet = preserveOrder ? new LinkedHashSet<String>() : new HashSet<String>();
            for (String propValue: propValues) {
                // Drops empty entries, so a||b becomes {a, b}, and a repeated entry is stored
                // once.
                if (!StringUtil.isEmpty(propValue)) {
                    propSet.add(propValue);
                }
            }
        }
        return propSet;
    }

}
