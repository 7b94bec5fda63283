package com.evrinex.seek.api.impl.v1.transformers;

import com.evrinex.seek.api.core.APIUtil;
import com.evrinex.seek.api.core.IFilter;
import com.evrinex.seek.api.core.response.SearchResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.common.entry.Entry;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Search transformers run each entry through getTransformedEntry, then filters, links and feed
 * removal.
 */
public abstract class SearchBase extends BaseEntryTransformer {
	
	private final static Logger LOGGER = Logger.getLogger(SearchBase.class);
	
	/**
	 * Gets the search response, transforms the entries and creates a new custom response.
	 */
	@Override
	protected SeekResponse transformAndFilter(SeekResponse object, HttpServletRequest request, List<IFilter> filters) {
		// Other response types yield null, not the input.
		if (object == null || !(object instanceof SearchResponse)) {
			return null;
		}
		
		SearchResponse response = null;
		
		List<Entry> entries = getEntries(object, request, filters);
		// A null or empty list both give a response with no entries. One failed entry therefore
		// empties the whole result.
		if (entries == null || entries.isEmpty()) {
			response = new SearchResponse(null);
		}
		else {
			response = new SearchResponse(entries);
		}		
		
		// The count is copied from the original response, so it stays even when the entry list is
		// emptied.
		response.setResultCount(object != null ?object.getResultCount() : 0);
		
		return response;			
	}
	
	/**
	 * Transforms and filters the entries of a search response.
	 * @param object
	 * 		Search response holding the original entries
	 * @param request
	 * 		Request object to parse the required parameters
	 * @param filters
	 * 		Filters to apply to each entry
	 * @return
	 * 		Custom list of entries, or null if there are no entries or a transformation failed
	 */
	private List<Entry> getEntries(SeekResponse object, HttpServletRequest request, List<IFilter> filters) {
		
		if (object == null && !(object instanceof SearchResponse)) {
			return null;
		}
		
		// Cast the object to SearchResponse
		SearchResponse searchResp = (SearchResponse)object;
		
		List<Entry> transformedEntries = null;
				
		// If the search response has receiced no entries
		if (searchResp.getEntries() == null) {
			// No entries gives null, which transformAndFilter turns into a response with no
			// entries.
			return null;
		}
		else {
			transformedEntries = new ArrayList<Entry>();
			for (Entry originalEntry : searchResp.getEntries()) { 
				Entry transformedEntry = getTransformedEntry(originalEntry, request);
				if (transformedEntry == null) {
					// A single failure discards every entry, not just this one.
					LOGGER.warn(String.format("Could not transform the entry to requested format. Entry ID: %s", originalEntry.getId()));
					// exit if the entry transformation failed
					return null;
				}
				transformedEntry = (Entry) APIUtil.applyFilters(filters, transformedEntry, request);	
				// The page url comes from the original entry, since the transformed one may lack
				// the needed fields.
				addProductPageUrlsToEntry(originalEntry, transformedEntry, request);
				removeFeedFromEntry(transformedEntry);
				transformedEntries.add(transformedEntry);					
			}
		}				
		return transformedEntries;
	}	

}
