/*
 * Represents a GetPathPruned response built around a pruned category; decoding it from bytes is
 * left to SeekResponseXMLSerializer.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.framework.Constants;
import com.evrinex.seek.common.taxonomy.PrunedCategory;

/*
 * This class represents the response for a GetPathPruned request.
 */
public class GetPathPrunedResponse extends AbstractPrunedResponse
{
   //
   //Constructor
   public GetPathPrunedResponse(PrunedCategory prunedCategoryParam)
   {
      super(prunedCategoryParam);
   }

   //
   //externalization
   public static GetPathPrunedResponse fromBytes(byte[] responseBytes)
   {
      // Uses the framework default encoding.
      return fromBytes(responseBytes, Constants.DEFAULT_ENCODING);
   }

   public static GetPathPrunedResponse fromBytes(byte[] responseBytes, String encoding)
   {
      // The cast throws ClassCastException if the serializer returns a non-null response of
      // another type.
      return (GetPathPrunedResponse)SeekResponseXMLSerializer.fromBytes(responseBytes, encoding);
   }
}
