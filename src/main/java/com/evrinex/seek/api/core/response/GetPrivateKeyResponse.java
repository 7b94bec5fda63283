package com.evrinex.seek.api.core.response;

/**
 * This class represents the response for a GetPrivateKey request.
 */
public class GetPrivateKeyResponse extends SeekResponse
{
   //
   //Data
   private final String privateKey;


   //
   //Constructor
   public GetPrivateKeyResponse(String privateKeyParam)
   {
      // Uses the no-argument base constructor; the key is stored as given, null included.
      privateKey = privateKeyParam;
   }

   //
   //Getters
   public String getPrivateKey()
   {
      return privateKey;
   }
}
