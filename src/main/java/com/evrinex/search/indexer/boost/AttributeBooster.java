package com.evrinex.search.indexer.boost;

import com.evrinex.seek.common.entry.Entry;

/**
 * The equivalent of the bonus points you get for attention to detail.
 * 
 * Score is based on the number of normalized attributes of the entry's item.
 * 
 */

public class AttributeBooster extends AbstractBooster {

  /**
   * Scores the number of normalized attributes, capped at max and scaled to the contribution.
   */
  public AttributeBooster(String property) {
    super(property);
  }

  @Override
  public float getBoost(Entry entry) {
    int attrs = 0;
    // A missing item or attribute list counts as 0 attributes, which gives no boost.
    if (entry.getItem() != null && entry.getItem().getNormalizedAttributes() != null) {
      attrs = entry.getItem().getNormalizedAttributes().size();
    }
    return getBoostByContribution(getBoostByMax(attrs));    
  }

}
