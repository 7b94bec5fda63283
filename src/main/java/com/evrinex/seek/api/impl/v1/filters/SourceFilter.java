/*
 * Applies the settings for one source, named by the filter value, to an entry. First, if fields
 * are configured for that source, a custom entry is built from them. Then the source's rel and
 * product filters are created through FilterFactory for the request's API version and applied. The
 * source name is never split on commas. A null request or a non-Entry object passes through
 * unchanged.
 */
package com.evrinex.seek.api.impl.v1.filters;

import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.APIConstants;
import com.evrinex.seek.api.core.APIUtil;
import com.evrinex.seek.api.core.Filter;
import com.evrinex.seek.api.core.FilterFactory;
import com.evrinex.seek.api.core.IFilter;
import com.evrinex.seek.api.core.exception.InvalidFilterValueException;
import com.evrinex.seek.common.entry.Entry;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Applies the rel and product filters configured for the source, using the request's api version.
 * 
 * Also, builds a custom entry from the fields configured for the source, if any.
 */
public class SourceFilter extends BaseFilter implements IFilter {
    private static final Logger LOGGER = Logger.getLogger(SourceFilter.class);

    public SourceFilter(Object filterValue) throws InvalidFilterValueException {
        super(filterValue);
    }

    @Override
    public Object filter(Object object, HttpServletRequest request) {
        // A null object also enters this branch when a request is present. With no custom fields
        // configured, it stays null and null is returned.
        if (((object == null) || (object instanceof Entry)) && (request != null)) {
            String customFieldValues = APIUtil.getEntryFieldsForSource((String) filterValue);

            Entry returnEntry = (Entry) object;

            if (!StringUtil.isEmpty(customFieldValues)) {
                // The configured field list is split on commas without trimming.
                returnEntry = APIUtil.getCustomEntry(customFieldValues.split(","),
                        returnEntry);
            }

            if (returnEntry == null) {
                return null;
            } else {
                // Filtering happens after the custom entry is built, so the link filters act on
                // the rebuilt entry.
                return filterInternal(returnEntry, request);
            }
        }

        return object;
    }

    @Override
    protected boolean isFilterValid(Object filterValue) {
        return (filterValue != null) && (filterValue instanceof String) && !StringUtil.isEmpty((String) filterValue)
                && APIConstants.ALLOWED_SOURCE_VALUES_SET.contains((String) filterValue);
    }

    @Override
    protected boolean shouldSplitFilterValue() {
        // "a,b" is validated as one source name and must appear whole in
        // ALLOWED_SOURCE_VALUES_SET.
        return false;
    }

    private Entry filterInternal(Entry entry, HttpServletRequest request) {
        // The API version read from the request chooses which filter implementation the factory
        // returns.
        APIUtil.APIRequestParams apiInfo = APIUtil.getAPIRequestParams(request);

        List<IFilter> filters = new ArrayList<IFilter>();

        String relFilterValues = APIUtil.getRelValuesForSource((String) filterValue);
        // The rel filter is added before the product filter, and applyFilters receives them in
        // that order. A source with no configured values gets no filter of that kind.
        addFilterSafely(filters, Filter.REL, relFilterValues, apiInfo);

        String productFilterValues = APIUtil.getProductValuesForSource((String) filterValue);
        addFilterSafely(filters, Filter.PRODUCT, productFilterValues, apiInfo);

        return (Entry) com.evrinex.seek.api.core.APIUtil.applyFilters(filters, entry, request);
    }

    private static void addFilterSafely(List<IFilter> filters, Filter filter, String filterValue,
            APIUtil.APIRequestParams apiInfo) {
        // An empty value adds nothing. A FactoryException is logged and only that filter is
        // skipped, so the others still apply.
        if (!StringUtil.isEmpty(filterValue)) {
            try {
                IFilter iFilter = null;

                iFilter = FilterFactory.getFilter(filter, apiInfo.getVersion(), filterValue);

                if (iFilter != null) {
                    filters.add(iFilter);
                }
            } catch (FactoryException e) {
                LOGGER.warn("Could not find IFilter from factory for given input parameters", e);
            }
        }
    }
}
