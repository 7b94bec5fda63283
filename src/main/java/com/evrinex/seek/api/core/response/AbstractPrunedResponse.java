/*
 * Response that carries one pruned category, fixed at construction, for subclasses to serialize.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.seek.common.taxonomy.PrunedCategory;

public abstract class AbstractPrunedResponse extends SeekResponse
{
	private final PrunedCategory prunedCategory;
	public AbstractPrunedResponse(PrunedCategory prunedCategory)
	{
		// Reports a total of 1, matching the single category this response holds.
		super(1);
		this.prunedCategory = prunedCategory;
	}
	public PrunedCategory getPrunedCategory() {
		return prunedCategory;
	}
}
