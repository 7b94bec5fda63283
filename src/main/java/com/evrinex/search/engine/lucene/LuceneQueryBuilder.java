package com.evrinex.search.engine.lucene;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.engine.IQueryBuilder;
import com.evrinex.search.lexicon.Lexicon;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Construct lucene queries (org.apache.lucene.search.Query) from a given query.  Taxonomy classification and facet selections are 
 * evaluated separately.
 *
 */
public class LuceneQueryBuilder implements IQueryBuilder {
	private static Logger LOGGER = Logger.getLogger(LuceneQueryBuilder.class);
	
	/**
	 * Create a term query for the given field and term string
	 * @param f The field to run the query against
	 * @param t The search term
	 * @return The term query
	 */
	protected static Query tq(String f, String t) {
    	return new TermQuery(new Term(f, t));
	}

	/**
	 * Create a term query for the given field and term string and set the boost value
	 * @param f The field to run the query against
	 * @param t The search term
	 * @param b The boost value
	 * @return The term query
	 */
	protected static Query tq(String f, String t, float b) {
    	Query q = tq(f, t);
    	q.setBoost(b);
    	return q;
	}

	/**
	 * Construct a query for the given search terms, taxonomy classification and facet filter values
	 * @param disjunctionTerms The search terms
	 * @param taxonomyCategory The taxonomy category
	 * @param filters The filters
	 * @return The query
	 */
	public Object createQuery(List<String> disjunctionTerms, String taxonomyCategory, List<String> filters) {
		try {
			BooleanQuery dq = null; // disjunction query
			BooleanQuery bq = null; // boolean query
			
			if (disjunctionTerms.size() > 0) {
				//Tokenize and stem the terms
				ArrayList<String> analyzedDisjunctionTerms = new ArrayList<String>();				
				for (int i = 0; i < disjunctionTerms.size(); i++ ) {
					List<String> tokenizedTerms = StringUtil.tokenize(disjunctionTerms.get(i), false);
					if (tokenizedTerms != null) {
						for (int j = 0; j<tokenizedTerms.size(); j++ ) {
							// Each token is stemmed case-insensitively, so the query terms match
							// the indexed stemmed form.
							analyzedDisjunctionTerms.add( Lexicon.getStemmedValue(tokenizedTerms.get( j ) , new StandardAnalyzer(), /*isCaseSensitive*/ false) );
						}
					}
				}

				dq = new BooleanQuery();
				BooleanQuery keywordsDQ = new BooleanQuery();
				BooleanQuery basicSearch = new BooleanQuery();
				
				for (int i = 0; i < analyzedDisjunctionTerms.size(); i++) {
					keywordsDQ.add(tq("documentkeywords", analyzedDisjunctionTerms.get(i), 2.0f), Occur.MUST);
				}
				for (int i = 0; i < analyzedDisjunctionTerms.size(); i++) {
					basicSearch.add(tq("summarykeywords", analyzedDisjunctionTerms.get(i), 1.0f), Occur.MUST);
				}
				
				
				// A doc matches if all terms are in documentkeywords (boost 2) or all are in
				// summarykeywords (boost 1). Matching both scores higher.
				dq.add(keywordsDQ, Occur.SHOULD);
				dq.add(basicSearch, Occur.SHOULD);
			}

			// An empty category adds no category clause. The category must be known to the
			// canonical taxonomy.
			if (taxonomyCategory.length() > 0) {
				bq = new BooleanQuery();
				//We loosely match the category id, and ignoring subcategory
				
				TaxonomyCategory category = TaxonomyCache.getInstance()
																	.getCanonicalTaxonomy()
																	.getCategoryById(taxonomyCategory);
				
				// category & parent category
				String catField = "category";
				// Top-level categories, whose parent is the canonical root, are matched on
				// parent_category.
				if (category.getParent().getId().equals(TaxonomyUtil.CANONICAL_TAXONOMY_NAME)) {
					catField = "parent_category";
				}
				
				bq.add(tq(catField, taxonomyCategory.toLowerCase()), Occur.MUST);
			}
			
			//Prepare the filters query
			//Find the complete filters
        	HashMap<String, ArrayList<String> > compactFilter = new HashMap<String, ArrayList<String> >();
        	for (int i=0; i<filters.size(); i++) {
        		// Filters are "name:value", split at the first colon, so values may contain
        		// colons. An entry without a colon throws, and the method returns null.
        		String n = filters.get(i).substring(0, filters.get(i).indexOf(":"));
        		String v = filters.get(i).substring(filters.get(i).indexOf(":") + 1);
        		//TODO hook static value in configurator
        		if (!compactFilter.containsKey(n)) {
        			compactFilter.put(n, new ArrayList<String>());
        		}
        		compactFilter.get(n).add(v);
        	}
        	
        	//Default to the non-UGC content types unless a typeofcontent or ID filter is given.
        	//TODO hook static value in configurator
        	if (!compactFilter.containsKey("typeofcontent") && !compactFilter.containsKey("ID")) {
				ArrayList<String> values = new ArrayList<String>();
				values.add("nonugc");
				compactFilter.put("typeofcontent", values);
			}
        	
			// Shallow copy: keys can be removed without disturbing the loop over compactFilter.
			HashMap<String, ArrayList<String> > compactFilterClone = new HashMap<String, ArrayList<String> >(compactFilter);
			//First, find those which have only one value
	    	for (String name : compactFilter.keySet()){
	    		if (bq == null) {
					bq = new BooleanQuery();
				}
	    		if (compactFilter.get(name).size() == 1) {
	    			//Note compactFilterClone is safe to modify because we iterate over the original's keys
	    			String value = compactFilter.get(name).get(0);
	    			// "nonugc" expands to any of agg, manuf or unknown.
	    			if (name.equals("typeofcontent") && value.equals("nonugc")) {
	    				BooleanQuery nonUgcQuery = new BooleanQuery();
	    				nonUgcQuery.add(tq("typeofcontent", "agg"), Occur.SHOULD);
	    				nonUgcQuery.add(tq("typeofcontent", "manuf"), Occur.SHOULD);
	    				nonUgcQuery.add(tq("typeofcontent", "unknown"), Occur.SHOULD);
	    				bq.add(nonUgcQuery, Occur.MUST);
	    			} else {
	    				bq.add(tq(name, value), Occur.MUST);
	    			}
	    			//Remove it from the clone so that it is not added again below
	    			compactFilterClone.remove(name);
	    		}
	    	}
	    	
	    	//Second, put the others into the query
	    	for (String name : compactFilterClone.keySet()){
	    		BooleanQuery orQuery = new BooleanQuery();
	    		ArrayList<String> list = compactFilterClone.get(name);
	    		for (int i=0; i<list.size(); i++) {
	    			orQuery.add(tq(name, list.get(i)), Occur.SHOULD);
	    		}
				bq.add(orQuery, Occur.MUST);
	    	}
	    	
			if (dq != null && bq != null) {
				BooleanQuery q = new BooleanQuery();
				q.add(dq, Occur.MUST);
				q.add(bq, Occur.MUST);
				return q;
			}
			
			if (dq != null  && bq == null) {
				return dq;
			}								
			
			if (bq != null && dq == null) {
				return bq;
			}
		} catch (Exception e) {
			LOGGER.error("Failed to build a Lucene query", e);
		}
		
		return null;
	}
}
