package com.evrinex.seek.api.impl.v1.taxonomy;

import com.evrinex.seek.api.core.response.GetChildrenResponse;
import com.evrinex.seek.api.core.response.SeekResponse;

import org.apache.log4j.Logger;

/**
 * Implementation of the API to get all the children of a given category
 *
 */
public class GetChildren extends GetChildrenBase {

    private static final Logger LOGGER = Logger.getLogger(GetChildren.class);
    
    /**
     * @see com.evrinex.seek.api.impl.v1.taxonomy.GetChildrenBase
     * #getCommand()
     */
    @Override
    protected String getCommand() {
        // Command name sent to the search engine by GetChildrenBase.process. The reply is parsed
        // by getResponse below.
        return "GetChildren";
    }

    /**
     * @return Returns the SeekResponse object
     * @see com.evrinex.seek.api.impl.v1.APISearchEngine
     * #getResponse(byte[])
     */
    @Override
    protected SeekResponse getResponse(final byte[] bytes) {
        return GetChildrenResponse.fromBytes(bytes);
    }
}
