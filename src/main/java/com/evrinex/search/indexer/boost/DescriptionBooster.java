/*
 * Boosts entries by how many words their summary has, capped at the configured max.
 */
package com.evrinex.search.indexer.boost;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Entry;

public class DescriptionBooster extends AbstractBooster {

  public DescriptionBooster(String property) {
    super(property);
  }

  @Override
  public float getBoost(Entry entry) {
    int nWordCount = 0;
    if(entry!= null && entry.getSummary() != null ) {
      try {
        // If tokenizing fails, the count stays 0, so the entry gets no boost.
        nWordCount = StringUtil.tokenize(entry.getSummary(),true).size();
      }
      catch(Exception e) {
        //ignore
      }
      
    }
    // The count is capped at max, then scaled by contribution/max. With max 100 and contribution
    // 0.5, 40 words gives 0.2 and 150 words gives 0.5.
    return getBoostByContribution(getBoostByMax(nWordCount));
  }

}
