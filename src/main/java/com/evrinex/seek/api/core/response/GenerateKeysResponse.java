/*
 * Response exposing an OAuth access key and private key pair. Both are taken from the supplied
 * OAuthKeys when it is built.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.framework.security.oauth.OAuthKeys;

public class GenerateKeysResponse extends SeekResponse
{
    private final String accessKey;
    private final String privateKey;
    
    /**
     * Keys must be non-null because both getters are called on it at once.
     */
    public GenerateKeysResponse(OAuthKeys keys)
    {
        this.accessKey = keys.getAccessKey();
        this.privateKey = keys.getPrivateKey();
    }

    public String getAccessKey()
    {
        return accessKey;
    }

    public String getPrivateKey()
    {
        return privateKey;
    }

}
