/*
 * Keeps links whose product and version match any of the comma-separated filter values. Each value
 * is a product key, optionally followed by a space and a version spec. The key must be in
 * SeekConstants.ALLOWED_PRODUCT_VALUES, and the collection it maps to must contain the link's
 * product. A version spec can be an exact number, a range "a-b", an open range "a+", or absent.
 * Version text that is not a number is treated as -1 and follows the fallback branches below.
 */
package com.evrinex.seek.api.impl.v1.filters;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.exception.InvalidFilterValueException;
import com.evrinex.seek.common.SeekConstants;
import com.evrinex.seek.common.entry.Link;

import javax.servlet.http.HttpServletRequest;

/**
 * Filters based on product values
 */
public class ProductFilter extends LinkFilter {

    public ProductFilter(Object filterValue) throws InvalidFilterValueException {
        super(filterValue);
    }

    @Override
    protected boolean filterLink(Link link, HttpServletRequest request) {
        String linkProduct = link.getProduct();

        if ((link == null) || (request == null) || StringUtil.isEmpty(linkProduct)) {
            return false;
        }

        String linkProductVersion = link.getProductVersion();

        // The stored value is split again for every link. Values are tried in order, and the first
        // match wins.
        String[] filterValues = getFilterValues((String) filterValue);

        for (String value : filterValues) {
            // Splitting is on single spaces, so "X 2009" gives ["X", "2009"]. Any value that does
            // not give exactly two parts is treated as having no version.
            String[] productAndVersion = getProductAndVersionFromFilter(value);

            if (SeekConstants.ALLOWED_PRODUCT_VALUES.get(productAndVersion[0]).contains(linkProduct)) {

                // Matched product. If no version then go.
                if (StringUtil.isEmpty(linkProductVersion)) {
                    return true;
                }

                // If no product version specified in the filter then
                // everything matches.
                if (productAndVersion.length != 2) {
                    return true;
                }

                int startVersion = -1;
                int endVersion = -1;
                int version = -1;

                String versionStr = productAndVersion[1];

                // "2008-2010" gives start 2008 and end 2010. "2008-" splits to ["2008"], so the
                // end stays -1 and the range is open. "-2010" gives start -1 from the empty first
                // part.
                if (versionStr.contains("-")) {
                    String[] splitVersions = versionStr.split("-");

                    startVersion = parseSafely(splitVersions[0]);

                    if (splitVersions.length == 2) {
                        endVersion = parseSafely(splitVersions[1]);
                    }
                } else if (versionStr.endsWith("+")) {
                    // "2008+" gives start 2008 and no end.
                    startVersion = parseSafely(versionStr.substring(0, versionStr.length() - 1));
                } else {
                    version = parseSafely(versionStr);
                }

                int linkVersion = parseSafely(linkProductVersion);

                // comparison
                if ((linkVersion != -1) && (startVersion != -1)) {
                    if (linkVersion >= startVersion) {

                        if (endVersion == -1) {
                            return true;
                        }

                        if (linkVersion <= endVersion) {
                            return true;
                        }
                    }
                } else if ((linkVersion != -1) && (startVersion == -1)) {

                    // version is -1 when the filter's version or range start is not a number. In
                    // that case any numeric link version matches.
                    if ((version == -1) || (linkVersion == version)) {
                        return true;
                    }
                } else if ((linkVersion == -1) && (startVersion != -1)) {
                    // Link product version is not a number, but the filter
                    // has a start version: no match for this value.
                } else { // both versions is null. Welcome to fail safe mode
                    // Reached when both the link version and the filter start are non-numeric.
                    // Such links are kept.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * -1 marks text that is not a number, so a literal "-1" cannot be told apart from invalid
     * text. parseInt-style parsing of null also throws NumberFormatException and gives -1.
     */
    private static int parseSafely(String string) {
        int returnInt = -1;

        try {
            returnInt = Integer.valueOf(string);
        } catch (NumberFormatException ignore) {
            returnInt = -1;
        }

        return returnInt;
    }

    /**
     * Returns null for null, non-String or empty input. Otherwise returns the space-separated
     * parts.
     */
    private static String[] getProductAndVersionFromFilter(Object filterValue) {
        // Filter value is something similar to AutoCAD 2009
        if ((filterValue != null) && (filterValue instanceof String) && !StringUtil.isEmpty((String) filterValue)) {
            String[] productAndVersion = ((String) filterValue).split(
                    " ");
            return productAndVersion;
        }

        return null;
    }

    @Override
    protected boolean isFilterValid(Object filterValue) {
        // FIXME Not validating product version for now
        String[] productAndVersion = getProductAndVersionFromFilter(filterValue);
        // Only the product key is checked here. Whatever follows it is accepted at construction
        // time.
        return (productAndVersion != null) && (productAndVersion.length > 0)
                && SeekConstants.ALLOWED_PRODUCT_VALUES.containsKey(productAndVersion[0]);
    }
}
