/*
 * Base for API calls answered by a search engine server. A subclass builds a command and its
 * parameters, and getSearchEngineResponse picks a server from the locale and fetches the raw reply
 * bytes. The reply, decoded to text, is checked for a failure marker or a serialized error
 * response before the bytes are given to the subclass's getResponse to parse. An empty reply gives
 * null, and an RMException gives a generic error response.
 */
package com.evrinex.seek.api.impl.v1;

import com.evrinex.framework.Constants;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.rm.NETConnection;
import com.evrinex.framework.rm.RMException;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.engine.SearchEngineFinder;
import com.evrinex.seek.api.core.APIBase;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.api.core.response.SeekResponseXMLSerializer;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public abstract class APISearchEngine extends APIBase {

    private static final Logger LOGGER = Logger.getLogger(APISearchEngine.class);

    /**
     * Same as the other overload with the locale set to null.
     * 
     * @param command
     * @param params
     * @return the SeekResponse
     */
    protected final SeekResponse getSearchEngineResponse(final String command, final String params) {
        // A null locale takes the default server branch below.
        return this.getSearchEngineResponse(null, command, params);
    }

    /**
     * Sends the command to the search engine server chosen for the locale.
     * 
     * @param locale
     * @param command
     * @param params
     * @return the SeekResponse
     */

    public final SeekResponse getSearchEngineResponse(final String locale, final String command, final String params) {

        try {
        	String serverAndPort;
        	
        	byte[] bytes=null; 

    		// An empty locale or "en-us" in any case uses the default lookup, and any other locale
    		// picks its server by locale.
    		if (!StringUtil.isEmpty(locale) && !locale.equalsIgnoreCase("en-us")) {
    			serverAndPort = SearchEngineFinder.findServerName(locale, params);
    			bytes=NETConnection.getResponseBytes(serverAndPort, command, params);
    		} else {
    			serverAndPort = SearchEngineFinder.findServerName(false, params);
    			bytes= NETConnection.getResponseBytes(serverAndPort, command, params);
    		}

    		String strResponse = null;
    		try {
				// Decoded only to inspect the reply; the subclass still parses the raw bytes.
				strResponse=new String(bytes, Constants.DEFAULT_ENCODING);
			} catch (UnsupportedEncodingException e) {
				// fall back to the platform default charset
				strResponse=new String(bytes);
			}

            // An empty reply returns null to the caller instead of an error response.
            if (StringUtil.isEmpty(strResponse)) {
                return null;
            }
            // The failure marker is tested before the error-response check, so a reply with both
            // becomes the generic failure message.
            if (strResponse.contains(NetServer.STANDARD_FAILURE_MESSAGE)) {
                return new ErrorResponse("Search engine failed to retrieve results.");
            }

            else if (strResponse.contains(ErrorResponse.class.getSimpleName())) {
                // A reply containing the ErrorResponse class name is treated as a serialized
                // SeekResponse and parsed directly.
                return SeekResponseXMLSerializer.fromXML(strResponse);
            }

            return this.getResponse(bytes);

        } catch (final RMException e) {
            // Only RMException is caught here, and any other exception goes to the caller.
            LOGGER.error("Error retreiving search results..", e);
            return new ErrorResponse("An internal error has occurred while retrieving results");
        }
    }

    /**
     * Turns the raw reply bytes into the subclass's response type.
     */
    protected abstract SeekResponse getResponse(byte[] bytes);

}
