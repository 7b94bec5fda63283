package com.evrinex.seek.api.impl.v1.formatters;

import javax.servlet.http.HttpServletRequest;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.IFormatter;
import com.evrinex.seek.api.core.response.SeekResponse;

/**
 * Implementation of the IFormatter interface for the jsonp format: the JSON
 * form of the SeekResponse wrapped in a call of the function named by the
 * "callback" request parameter (the bare JSON when none is given).
 */
public class JSONP implements IFormatter {

    public static final String CALLBACK_PARAM = "callback";

    private final JSON json = new JSON();

    public String format(SeekResponse seekResponse, HttpServletRequest request) {
        String result = json.format(seekResponse, request);
        String callback = request.getParameter(CALLBACK_PARAM);
        if (StringUtil.isEmpty(callback)
                || !callback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
            return result;
        }
        return callback + "(" + result + ");";
    }
}
