/*
 * Represents a GetSiblingsPruned response built around a pruned category; decoding it from bytes
 * is left to SeekResponseXMLSerializer.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.framework.Constants;
import com.evrinex.seek.common.taxonomy.PrunedCategory;

/*
 * This class represents the response for a GetSiblingsPruned request.
 */
public class GetSiblingsPrunedResponse extends AbstractPrunedResponse
{
   //
   //Constructor
   public GetSiblingsPrunedResponse(PrunedCategory prunedCategoryParam)
   {
      super(prunedCategoryParam);
   }

   //
   //externalization
   public static GetSiblingsPrunedResponse fromBytes(byte[] responseBytes)
   {
      // Uses the framework default encoding.
      return fromBytes(responseBytes, Constants.DEFAULT_ENCODING);
   }

   public static GetSiblingsPrunedResponse fromBytes(byte[] responseBytes, String encoding)
   {
      // The cast throws ClassCastException if the serializer returns a non-null response of
      // another type.
      return (GetSiblingsPrunedResponse)SeekResponseXMLSerializer.fromBytes(responseBytes, encoding);
   }
}
