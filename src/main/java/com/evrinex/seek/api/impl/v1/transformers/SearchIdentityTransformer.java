/*
 * Keeps every search entry in its own shape while applying the request filters, adding the product
 * page and API links and removing the feed. The entries are then wrapped in a new SearchResponse
 * that carries the original result count.
 */
package com.evrinex.seek.api.impl.v1.transformers;

import com.evrinex.seek.api.core.APIUtil;
import com.evrinex.seek.api.core.IFilter;
import com.evrinex.seek.api.core.response.SearchResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.common.entry.Entry;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class SearchIdentityTransformer extends BaseEntryTransformer {

	@Override
	protected SeekResponse transformAndFilter(SeekResponse object, HttpServletRequest request, List<IFilter> filters) {
		// A null or non-search response yields null.
		if (object == null || !(object instanceof SearchResponse)) {
			return null;
		}		
		
		return getIdentityTransform((SearchResponse)object, request, filters);			
	}
	
	private SearchResponse getIdentityTransform(SearchResponse object, HttpServletRequest request, List<IFilter> filters) {
		
		List<Entry> entries = object.getEntries();
		// A response with no entry list is returned itself, unfiltered.
		if (entries == null) {
			return object;
		}
		List<Entry> modifiedEntries = new ArrayList<Entry>();
		for (Entry entry : entries) {
			// The variable entry is reassigned to the filtered result, so the original reference
			// is kept for the link lookup.
			Entry originalEntry = entry;
			entry = (Entry) APIUtil.applyFilters(filters, entry, request);		
			// The page url is read from the original entry, as in the other transformers.
			addProductPageUrlsToEntry(originalEntry, entry, request);
			removeFeedFromEntry(entry);
			modifiedEntries.add(entry);
		}
		// Unlike in SearchBase, an empty input list stays an empty list instead of becoming null.
		SearchResponse response = new SearchResponse(modifiedEntries);
		// The count is copied from the input and is not recomputed from the filtered entries.
		response.setResultCount(object.getResultCount());
		return response;		
	}
	
}
