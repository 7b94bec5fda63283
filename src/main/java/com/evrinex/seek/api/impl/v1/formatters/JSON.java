package com.evrinex.seek.api.impl.v1.formatters;

import com.evrinex.seek.api.core.IFormatter;
import com.evrinex.seek.api.core.response.SeekResponse;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * Implementation of the IFormatter interface which converts a SeekResponse
 * object into a String in JSON format
 *
 */
public class JSON implements IFormatter {

    private static final Logger LOGGER = Logger.getLogger(JSON.class);

    /**
     * @see com.evrinex.seek.api.core.IFormatter#
     * format(com.evrinex.seek.api.core.response.SeekResponse,
     * javax.servlet.http.HttpServletRequest)
     */
    public String format(SeekResponse seekResponse,
            HttpServletRequest request) {
        // A null response yields an empty string rather than an exception.
        if (seekResponse == null) {
            return "";
        }
        // A serialization failure is only logged and also ends as an empty string, so callers
        // cannot tell it apart from a null response.
        try {
            return seekResponse.toJSON();
        } catch (JSONException e) {
            LOGGER.error(e);
        }
        return "";
    }
}
