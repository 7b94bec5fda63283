/*
 * Keeps links whose rel equals one of the comma-separated filter values, ignoring case and
 * surrounding spaces. At construction each part must appear exactly in ALLOWED_REL_VALUES_SET,
 * where case and spaces do count. For example, " next" fails construction because of the leading
 * space.
 */
package com.evrinex.seek.api.impl.v1.filters;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.APIConstants;
import com.evrinex.seek.api.core.exception.InvalidFilterValueException;
import com.evrinex.seek.common.entry.Link;

import javax.servlet.http.HttpServletRequest;

public class RelFilter extends LinkFilter {

    public RelFilter(Object filterValue) throws InvalidFilterValueException {
        super(filterValue);
    }

    @Override
    protected boolean filterLink(Link link, HttpServletRequest request) {
        // Links with an empty rel never match.
        String[] filterValues = getFilterValues((String) filterValue);

        for (String value : filterValues) {
            if (!StringUtil.isEmpty(link.getRel())
                    && link.getRel().trim().toLowerCase().equals(value.trim().toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected boolean isFilterValid(Object filterValue) {
        return (filterValue != null) && (filterValue instanceof String) && !StringUtil.isEmpty((String) filterValue)
                && APIConstants.ALLOWED_REL_VALUES_SET.contains((String) filterValue);
    }

}
