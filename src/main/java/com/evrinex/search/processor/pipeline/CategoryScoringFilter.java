/*
 * Maps an entry's categories to canonical categories and picks the best one. Each category is
 * looked up by term, then by label, then through the category index. Each step searches the
 * taxonomy of the category's own scheme first and then every cached taxonomy; a category with no
 * match is mapped to the canonical 'adsk.Other'. Every lookup that succeeds records its mapping
 * and score through the private score method, which keeps the highest score seen, and one metric
 * is recorded per category.
 */
package com.evrinex.search.processor.pipeline;

import com.evrinex.search.metrics.Metric;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.taxonomy.CanonicalCategory;
import com.evrinex.seek.common.taxonomy.CategoryIndex;
import com.evrinex.seek.common.taxonomy.MappedCategory;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.common.taxonomy.TaxonomyException;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class CategoryScoringFilter {

	/**
	 * Match quality, higher is better; the best mapping is replaced only by a strictly higher
	 * score.
	 */
	public static enum CategoryScore {

		DefaultMatch(0),
		NoCanonicalMatch(1),
		IndexMatch(2),
		LabelMatch(3),
		TermMatch(4);
		
		private int score = 0;
		
		CategoryScore(int score) {
			this.score = score;
		}
		
		public int getScore() {
			return this.score;
		}
		
	}

	private static final Logger LOGGER = Logger.getLogger(CategoryScoringFilter.class);

	private static final String DEFAULT_CATEGORY = "adsk.Other";

	/**
	 * Score of the current best mapping; the state in these fields accumulates across filter calls
	 * and nothing resets it.
	 */
	private CategoryScore current = CategoryScore.DefaultMatch;
	private MappedCategory best = null;
	private Category bestCategory = null;

	/**
	 * Receives exactly one mapping per scored category, in scoring order, and
	 * getAllMappedCategories returns this list itself.
	 */
	private ArrayList<MappedCategory> mappedCategories = new ArrayList<MappedCategory>();

	public MappedCategory getBestMapping() {
		return best;
	}

	public Category getBestMatch() {
		return bestCategory;
	}

    public void filter(Collection<Category> cats) {
        for(Category cat : cats) {
            score(cat);
        }
    }

	public ArrayList<MappedCategory> getAllMappedCategories() {
		return mappedCategories;
	}

	/**
	 * Ties keep the earlier mapping: if A and B are both label matches, A stays best, and a later
	 * term match (4) replaces it. The else branch makes the first mapping best even at
	 * DefaultMatch, since 0 is not greater than the initial 0.
	 */
	private void score(Category category, MappedCategory m, CategoryScore score) {

		this.mappedCategories.add(m);
		m.setScore(score.getScore());

	    
		if(score.getScore() > current.getScore()) {
			best = m; bestCategory = category; current = score;
		}
		else if(best == null) {
			best = m; bestCategory = category;
		}
	}

    /**
     * Copies id, scheme, term and label from the category, using empty strings for null fields so
     * the mapping never holds nulls in them.
     */
    private MappedCategory createDefaultCategory(Category cat) {
    	
        MappedCategory mc = new MappedCategory();
        mc.setId("");
        mc.setScheme("");
        mc.setTerm("");
        mc.setLabel("");

        if (cat.getId() != null) {
            mc.setId(cat.getId());
        }
        if (cat.getScheme() != null) {
            mc.setScheme(cat.getScheme());
        }
        if (cat.getTerm() != null) {
            mc.setTerm(cat.getTerm());
        }
        if (cat.getLabel() != null) {
            mc.setLabel(cat.getLabel());
        }

        return mc;
    }

    /**
     * Returns null when the category or its scheme is null; otherwise it returns whatever the
     * cache holds for that scheme, which may also be null.
     */
    private MappedTaxonomy getMappedTaxonomy(Category cat) {
        MappedTaxonomy tax = null;
        if (cat == null || cat.getScheme() == null) {
            return tax;
        }
        String scheme = cat.getScheme();
        tax = TaxonomyCache.getInstance().getTaxonomy(scheme);
        return tax;
    }

    private void score(Category category) {

    	Metric metric = new Metric("categorize");

    	metric.addField("mapped-category", category.getTerm());
    	metric.addField("scheme", category.getScheme());
    	
        // Each lookup that finds a mapping also scores it, so later lookups run only while mc is
        // still null.
        MappedCategory mc = getMappedCategoryByTerm(category);
        if (mc == null) {
            mc = getMappedCategoryByLabel(category);
        }
        // The index is skipped for a null label, or for a label equal to 'other' in any case after
        // trimming. Such categories fall to the default when the term and label lookups fail.
        if (mc == null && category.getLabel() != null && !"other".equalsIgnoreCase(category.getLabel().trim())) {
            mc = getMappedCategoryByIndex(category);
        }
        if (mc == null) {
            mc = createDefaultCategory(category);
            TaxonomyCategory defaultCategory = TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(DEFAULT_CATEGORY);
            mc.setCanonicalCategory((CanonicalCategory)defaultCategory);
            score(category, mc, CategoryScore.DefaultMatch);

            
            String msg = String.format("Unable to find mapped category [%1$s] scheme [%2$s] label [%3$s] - mapping to canonical category 'Other'", 
            		category.getTerm(), category.getScheme(), category.getLabel());
            LOGGER.warn(msg);
            // A default mapping marks the metric as failed, with the logged message as the reason.
            metric.setStatus(Metric.Status.Failure);
            metric.addField("fail-reason", msg);
        }
        else {
        	String canonicalCategoryTerm = "";
        	
        	// The lookups set the default canonical category when none is present, so it is null
        	// here only if the canonical taxonomy had no category with the default id. A missing
        	// canonical term also counts as a failure.
        	if(mc.getCanonicalCategory() != null && mc.getCanonicalCategory().getTerm() != null) {
        		canonicalCategoryTerm = mc.getCanonicalCategory().getTerm();
        	}
        	else {
        		metric.setStatus(Metric.Status.Failure);
        		metric.addField("fail-reason", (mc.getCanonicalCategory() == null) ? "miss canonical category" : "miss term in cannonical category '" + mc.getCanonicalCategory().getLabel() + "'");
        	}
        	
        	String msg = String.format("Mapped category [%1$s] scheme [%2$s] to canonical category [%3$s]", 
            		mc.getTerm(), mc.getScheme(), canonicalCategoryTerm);
            LOGGER.info(msg);
            metric.addField("canoncial-category", canonicalCategoryTerm);
        }
        
        // One metric is recorded per category, whether it was mapped or defaulted.
        metric.record();
    }

    private MappedCategory getMappedCategoryByTerm(Category cat) {
        MappedCategory mc = null;
        if (cat.getTerm() != null) {
            MappedTaxonomy tax = getMappedTaxonomy(cat);
            if (tax != null) {
                mc = (MappedCategory)tax.getCategoryByTerm(cat.getTerm());
            }
            if (mc == null) {
                // The fallback over all cached taxonomies takes the first hit in the map's
                // iteration order.
                for (MappedTaxonomy tax2 : TaxonomyCache.getInstance().getTaxonomies().values()) {
                    mc = (MappedCategory)tax2.getCategoryByTerm(cat.getTerm());
                    if (mc != null) {
                        break;
                    }
                }
            }
            if (mc != null) {
                // A match without a canonical category is given the default one and scored
                // NoCanonicalMatch (1) instead of TermMatch (4).
                if (mc.getCanonicalCategory() == null) {
                    TaxonomyCategory defaultCategory = TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(DEFAULT_CATEGORY);
                    mc.setCanonicalCategory((CanonicalCategory)defaultCategory);
                    score(cat, mc, CategoryScore.NoCanonicalMatch);
                }
                else {
                	score(cat, mc, CategoryScore.TermMatch);
                }
            }            
        }
        return mc;
    }

    private MappedCategory getMappedCategoryByLabel(Category cat) {
        MappedCategory mc = null;
        if (cat.getLabel() != null) {
            MappedTaxonomy tax = getMappedTaxonomy(cat);
            if (tax != null) {
                mc = (MappedCategory) tax.getCategoryByLabel(cat.getLabel());
            }
            if (mc == null) {
                for (MappedTaxonomy tax2 : TaxonomyCache.getInstance().getTaxonomies().values()) {
                    mc = (MappedCategory)tax2.getCategoryByLabel(cat.getLabel());
                    if (mc != null) {
                        break;
                    }
                }
            }
            if (mc != null) {
                // Same rule as the term lookup: no canonical category gives NoCanonicalMatch (1),
                // otherwise LabelMatch (3).
                if (mc.getCanonicalCategory() == null) {
                    TaxonomyCategory defaultCategory = TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(DEFAULT_CATEGORY);
                    mc.setCanonicalCategory((CanonicalCategory)defaultCategory);
                    score(cat, mc, CategoryScore.NoCanonicalMatch);
                }
                else {
                    score(cat, mc, CategoryScore.LabelMatch);
                }
            }            
        }
        return mc;
    }

    private MappedCategory getMappedCategoryByIndex(Category cat) {
        MappedCategory mc = null;
        if (cat.getLabel() != null) {
            MappedTaxonomy tax = getMappedTaxonomy(cat);
            if (tax != null) {
                try {
                    // The index is queried with the taxonomy id and the lower-cased label, so
                    // 'Steel Beam' is looked up as 'steel beam'.
                    mc = (MappedCategory) CategoryIndex.getInstance().get(tax.getId(), cat.getLabel().toLowerCase());
                } catch (TaxonomyException e) {
                    LOGGER.error("Failed to retrieve category from index - category index may be corrupted");
                }
            }
            if (mc == null) {
                for (MappedTaxonomy tax2 : TaxonomyCache.getInstance().getTaxonomies().values()) {
                    try {
                        mc = (MappedCategory)CategoryIndex.getInstance().get(tax2.getId(), cat.getLabel().toLowerCase());
                        if (mc != null) {
                            break;
                        }
                    } catch (TaxonomyException e) {
                        LOGGER.error("Failed to retrieve category from index - category index may be corrupted");
                    }
                }
            }
            if (mc != null) {
                if (mc.getCanonicalCategory() == null) {
                	TaxonomyCategory defaultCategory = TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(DEFAULT_CATEGORY);
                    mc.setCanonicalCategory((CanonicalCategory)defaultCategory);
                    score(cat, mc, CategoryScore.NoCanonicalMatch);
                }
                else {
                    score(cat, mc, CategoryScore.IndexMatch);
                }
            }
        }
        return mc;
    }
}
