package com.evrinex.search.indexer.boost;

import com.evrinex.seek.common.entry.Entry;

/**
 * Extracts the numerical boost from various properties of the Entry object
 * 
 * 
 */

interface IBooster {

  /**
   * Get the boost contribution for the given entry
   * 
   * @param entry
   *          the entry
   * @return the boost contribution
   */
  public float getBoost(Entry entry);
}
