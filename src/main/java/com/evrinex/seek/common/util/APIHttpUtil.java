/*
 * Builds the address for server-side API calls and makes them. The base address comes from the
 * configured API URL when one is set, otherwise from the caller's default. getLocalBaseURL gives
 * callers a default that points back at this same server.
 */
package com.evrinex.seek.common.util;

import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public final class APIHttpUtil
{
    private static final String API_URL = PropertiesManager.getProperties().getProperty("com.evrinex.api.url");
    private static final Logger LOGGER = Logger.getLogger(APIHttpUtil.class);
    
    private APIHttpUtil()
    {
        // Hide constructor.
    }
    
    public static String getAPIURL(String defaultURL)
    {
        // A configured, non-empty API URL always wins over the caller's default.
        if (StringUtil.isEmpty(API_URL))
        {
            return defaultURL;
        }
        
        return API_URL;
    }

    /**
     * Scheme, local address and port of the server that took the request, so the API is called on
     * this server whatever Host the client sent.
     */
    public static String getLocalBaseURL(HttpServletRequest request)
    {
        String localAddr = request.getLocalAddr();
        if (localAddr.indexOf(':') != -1)
            localAddr = "[" + localAddr + "]";
        return request.getScheme() + "://" + localAddr + ":" + request.getLocalPort();
    }

    @SuppressWarnings("unchecked")
    public static byte[] callAPI(String baseURL, String apiName, String queryString, Map headers) throws IOException
    {
        StringBuffer buffer = new StringBuffer();
        // apiName is appended as is, so any separating slash must come from the base or the name.
        buffer.append(getAPIURL(baseURL)).append(apiName);
        if (!StringUtil.isEmpty(queryString))
        {
            buffer.append("?").append(queryString);
        }

        String apiUrl = buffer.toString();
        LOGGER.info("Calling API URL: '" + apiUrl + "'.");

        // Sends a POST with an empty body and the caller's headers.
        return HttpUtils.postToServer(apiUrl, headers, "");
    }
}
