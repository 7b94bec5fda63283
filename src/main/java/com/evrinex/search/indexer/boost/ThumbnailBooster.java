/*
 * Grants the booster's full contribution when the entry has at least one thumbnail link and 0
 * otherwise, with a null list counting as none.
 */
package com.evrinex.search.indexer.boost;

import com.evrinex.seek.common.entry.Entry;

/**
 * Boost based on having a thumbnail
 *
 */
public class ThumbnailBooster extends AbstractBooster {

	public ThumbnailBooster(String property) {
		super(property);
	}
	
	@Override
	public float getBoost(Entry entry) {
		boolean hasThumb = (entry.getThumbnailLinks() != null && entry.getThumbnailLinks().size() > 0);
		if (!hasThumb) {
			return 0;
		}
		
		return getContribution();
	}
}
