package com.evrinex.search.indexer.boost;

import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.util.EntryUtil;

/**
 * Boost all the manufactured items by the configured contribution if the item type
 * is "manuf".
 * 
 * 
 */
public class ManufacturedBooster extends AbstractBooster {

  public ManufacturedBooster(String property) {
    super(property);
  }

  @Override
  public float getBoost(Entry entry) {
    // Returns the full contribution when the type is "manuf", ignoring case, and 0 otherwise. It
    // is not scaled by max.
    return EntryUtil.getType(entry.getItem(), "").equalsIgnoreCase("manuf") ? getContribution() : 0;
  }

}
