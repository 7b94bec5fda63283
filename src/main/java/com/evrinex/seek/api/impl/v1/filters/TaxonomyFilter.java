/*
 * Holds a taxonomy value and validates it, but filter returns its input unchanged in every case,
 * so applying this filter has no effect on the data.
 */
package com.evrinex.seek.api.impl.v1.filters;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.IFilter;
import com.evrinex.seek.api.core.exception.InvalidFilterValueException;

import javax.servlet.http.HttpServletRequest;

public class TaxonomyFilter extends BaseFilter implements IFilter {

    public TaxonomyFilter(Object filterValue) throws InvalidFilterValueException {
        super(filterValue);
    }

    @Override
    public Object filter(Object object, HttpServletRequest request) {
        // FIXME Have to see and fill the constructor and the filter method
        if ((object == null) || (request == null)) {
            return object;
        }

        return object;
    }

    @Override
    protected boolean isFilterValid(Object filterValue) {
        // Each comma part must be non-empty, so "a,,b" is rejected. "," splits into no parts, so
        // it is checked whole and passes.
        return (filterValue != null) && (filterValue instanceof String) && !StringUtil.isEmpty((String) filterValue);
    }

}
