package com.evrinex.search.indexer.boost;

import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;

import java.util.Collection;

/**
 * Boost items from categories that are deeper in categorization.
 * 
 * eg
 * <pre>
 *    Item in SEEK(top)/Vehicles(1) will get no boost
 *    Item in SEEK(top)/Vehicles(1)/Racing Cars(2) will get the boost
 * </pre>
 * 
 */
public class CategoryDepthBooster extends AbstractBooster {

    public CategoryDepthBooster(String property) {
        super(property);
    }

    /**
     * Get boost from a category depth.
     * 
     * Find first category with an id and a label. Find parent of that category. If parent is not
     * the root category give a boost contribution.
     */
    public float getBoost(Entry entry) {
        Collection<Category> cats = entry.getNormalizedCategories();
        String canonicalId = "";
        if ( cats != null ) {
            for (Category cat: cats) {
                // Only the first category with both an id and a label is used. Later categories
                // are ignored.
                if ( cat.getId() != null && cat.getLabel() != null ) {
                    canonicalId = cat.getId();
                    break;    
                }
            }
        }
        
        TaxonomyCategory category = TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(canonicalId);
        
        float boost = 0;
        // The parent's id must not be null. A category directly under the canonical root gets
        // nothing.
        if ( category != null && category.getParent() != null &&!category.getParent().getId().equals(TaxonomyUtil.CANONICAL_TAXONOMY_NAME) ) {
            boost = getContribution();
        }
        
        return boost;
    }

}
