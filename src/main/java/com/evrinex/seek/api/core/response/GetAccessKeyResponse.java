package com.evrinex.seek.api.core.response;

/**
 * DTO for storing result of get access key
 * 
 *
 */
public class GetAccessKeyResponse extends SeekResponse
{
    private final String accessKey;
    
    public GetAccessKeyResponse(String accessKey)
    {
        // totalResults is not set and keeps the SeekResponse default.
        this.accessKey = accessKey;
    }

    public String getAccessKey()
    {
        return accessKey;
    }

}
