/*
 * Base for request filters. The constructor validates the value through the subclass's
 * isFilterValid and only then stores it, so an invalid value never yields a filter object. By
 * default a String value is split on commas and each part is checked on its own. Subclasses can
 * turn splitting off. isFilterValid runs during super construction, so overrides must not rely on
 * subclass fields.
 */
package com.evrinex.seek.api.impl.v1.filters;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.exception.InvalidFilterValueException;

public abstract class BaseFilter {
    /**
     * Kept unsplit. Subclasses split it again when they filter.
     */
    protected final Object filterValue;

    private static final String FILTER_VALUES_DELIMITER = ",";

    protected BaseFilter(Object filterValue) throws InvalidFilterValueException {

        // Example: "a,b" validates "a" and "b". Non-String values, including null, are validated
        // whole.
        if (filterValue instanceof String) {
            if (shouldSplitFilterValue()) {
                String[] splitValues = getFilterValues((String) filterValue);

                if (splitValues != null && splitValues.length > 0) {
                    for (String splitValue : splitValues) {
                        if (!isFilterValid(splitValue)) {
                            throw new InvalidFilterValueException();
                        }
                    }
                } else {
                    // Reached when splitting gives no parts, such as for "" or ",": Java's split
                    // drops trailing empty strings. The whole value is then validated instead.
                    if (!isFilterValid(filterValue)) {
                        throw new InvalidFilterValueException();
                    }
                }
            } else {
                if (!isFilterValid(filterValue)) {
                    throw new InvalidFilterValueException();
                }
            }
        } else {
            if (!isFilterValid(filterValue)) {
                throw new InvalidFilterValueException();
            }
        }

        // Assigned only after every check has passed. Any failed part throws
        // InvalidFilterValueException.
        this.filterValue = filterValue;
    }

    /**
     * Checks if the filter value provided is valid for this filter
     */
    protected abstract boolean isFilterValid(Object filterValue);

    /**
     * Indicates whether the filter should split on "," or not.
     */
    protected boolean shouldSplitFilterValue() {
        return true;
    }

    /**
     * Splits on "," without trimming, so "a, b" gives "a" and " b", and "a,,b," gives "a", "" and
     * "b". Returns null for null or empty input.
     */
    protected static String[] getFilterValues(String filterValue) {
        String[] splitValues = null;

        if (!StringUtil.isEmpty(filterValue)) {
            splitValues = filterValue.split(FILTER_VALUES_DELIMITER);
        }

        return splitValues;
    }
}
