package com.evrinex.seek.api.impl.v1.formatters;

import com.evrinex.seek.api.core.IFormatter;
import com.evrinex.seek.api.core.response.SeekResponse;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementation of the IFormatter interface which converts a SeekResponse
 * object into a String in XML format
 *
 */
public class XML implements IFormatter {

    /**
     * @see com.evrinex.seek.api.core.IFormatter#
     * format(com.evrinex.seek.api.core.response.SeekResponse,
     * javax.servlet.http.HttpServletRequest)
     */
    public String format(SeekResponse seekResponse,
            HttpServletRequest request) {
        // A null response yields an empty string, like the JSON formatter. toXML declares no
        // checked exception, so nothing is caught here.
        if (seekResponse == null) {
            return "";
        }
        return seekResponse.toXML();
    }
}
