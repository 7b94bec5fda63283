package com.evrinex.seek.api.core.response;

import com.evrinex.seek.common.taxonomy.PrunedCategory;

/*
 * This class represents the response for a GetChildrenPruned request.
 */
public class GetChildrenPrunedResponse extends AbstractPrunedResponse
{
   //
   //Constructor
   public GetChildrenPrunedResponse(PrunedCategory prunedCategoryParam)
   {
      // State and serialization come from AbstractPrunedResponse; this type only names the
      // response.
      super(prunedCategoryParam);
   }
}
