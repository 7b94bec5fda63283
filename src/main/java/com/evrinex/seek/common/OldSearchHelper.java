/*
 * Bridges the newer request/response API to the older search engine client. The request's q,
 * startIndex and count, plus filters taken from the globaldd parameter or a "filters" cookie,
 * become a SearchQuery. That query goes out as a URL through SearchEngineClient, and the reply
 * bytes are decoded and unmarshalled into SearchResults. getNewResponseFromOldSearchResults then
 * maps each hit to an Entry inside a SearchResponse. Null means "no result" at every stage and is
 * passed along unchanged. isUgc is carried through every step: it adds the UGC drill-down filter,
 * is passed to the client, and changes how source and manufacturer are filled.
 */
package com.evrinex.seek.common;

import com.evrinex.framework.Constants;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.index.XMLIndexMarshaller;
import com.evrinex.search.engine.ISearchHit;
import com.evrinex.search.engine.SearchEngineClient;
import com.evrinex.search.engine.SearchQuery;
import com.evrinex.search.engine.result.SearchHits;
import com.evrinex.search.engine.result.SearchResults;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.response.SearchResponse;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.Product;
import com.evrinex.seek.common.entry.Source;
import com.evrinex.seek.common.util.ProductUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class OldSearchHelper {
	
	/**
	 * Drill-down category added to every UGC search, after any file-type filters.
	 */
	private static final String UGC_FILTER = "typeofcontent:ugc";
	
	public static SearchQuery getOldQueryFromNewRequest(HttpServletRequest request, boolean isUgc){
		String q = request.getParameter("q");
		String startIndexParam = request.getParameter("startIndex");
		String countParam = request.getParameter("count");
		// This path never sets sorting; both sort arguments are null.
		return getOldQueryFromNewRequest(q, startIndexParam, countParam, null, null, getFilters(request, isUgc));
	}
	
	public static SearchQuery getOldQueryFromNewRequest(String q,
			                                String startIndexParam,
			                                String countParam,
			                                String sortBy,
			                                String sortOrder,
			                                String[] filters){
		SearchQuery oldQuery = new SearchQuery();
		if(!StringUtil.isEmpty(q)) {
			oldQuery.setKeywordQuery(Query.getDefaultQuery(q));
		}
		if(!StringUtil.isEmpty(startIndexParam)) {
			try {
				// A non-numeric value such as "abc" is ignored, leaving the SearchQuery default
				// start; count is handled the same way below.
				oldQuery.setStartAtResult(Integer.parseInt(startIndexParam));
			} catch(NumberFormatException ignore) {
			}
		}
		if(!StringUtil.isEmpty(countParam)) {
			try {
				oldQuery.setMaxResults(Integer.parseInt(countParam));
			} catch(NumberFormatException ignore) {
			}
		}
		// An empty array is treated like null, so no drill-down categories are set.
		if (filters != null && filters.length > 0){
			oldQuery.setDrillDownCategories(filters);
		}
		return oldQuery;
	}
	
	public static SearchResults getOldSearchResults(HttpServletRequest request) throws UnsupportedEncodingException{
		return getOldSearchResults(request, false);
	}
	
	public static SearchResults getOldSearchResults(HttpServletRequest request, boolean isUgc) throws UnsupportedEncodingException{
		return getOldSearchResults(getOldQueryFromNewRequest(request, isUgc), isUgc);
	}
	
	public static SearchResults getOldSearchResults(SearchQuery oldSearchQuery, boolean isUgc) throws UnsupportedEncodingException{
		SearchResults sr;
		
		if(oldSearchQuery != null) {
			String requestQuery = oldSearchQuery.toURL();
			byte[] tempResults = SearchEngineClient.getSearchResults(isUgc, requestQuery);
			// A null or zero-length reply, like a failure message or a null query, yields null
			// instead of an exception.
			if(tempResults != null && tempResults.length != 0) {
				String results = new String(tempResults, Constants.DEFAULT_ENCODING);
				// Replies that begin with the server's standard failure text are not unmarshalled.
				if(results.startsWith(NetServer.STANDARD_FAILURE_MESSAGE)==true) {
					return null;
				}
				sr = (SearchResults) XMLIndexMarshaller.getInstance().fromXML(results);
			} else {
				return null;
			}
		} else {
			return null;
		}
		
		return sr;
	}
	
	public static SearchResponse getNewResponseFromOldSearchResults(SearchResults oldSearchResults, boolean isUgc){
		if(oldSearchResults == null) {
			return null;
		}
		List<Entry> entries = new ArrayList<Entry>();
		
		for(ISearchHit hit: oldSearchResults.SearchHits) {
			if(hit != null) {
				SearchHits searchHit = (SearchHits) hit;
				Entry entry = new Entry();
				entry.setTitle(searchHit.title);
				//use the last path segment of the URL as ID, falling back to the hit id
				if (!StringUtil.isEmpty(searchHit.URL))
				   entry.setId(searchHit.URL.substring(searchHit.URL.lastIndexOf("/") + 1));
				else
				   entry.setId(searchHit.id);
				// For UGC the source id becomes "ugc:" plus the user name taken from the page URL;
				// without a URL it stays unset.
				Source source = new Source();
				source.setProvidedBy(searchHit.providedBy);
				if (!StringUtil.isEmpty(searchHit.URL) && isUgc)
				   source.setId("ugc:"+ProductUtils.getUserNameFromProductPageUrl(searchHit.URL));
				
				entry.setSource(source);
				Link thumbLink = new Link();
				thumbLink.setRelationship(Link.Relationship.THUMB);
				thumbLink.setHref(searchHit.thumbLink);
				entry.addLink(thumbLink);
				Product part = new Part();
				// UGC parts carry no manufacturer.
				if (!isUgc)
				   part.setManufacturer(searchHit.manufacturer);
				
				entry.setItem(part);			
				
				// Example: "downloads: manual PDF;plan DWG" is split on ";". The text after the
				// first colon in the first item, " manual PDF", replaces that item. Each trimmed
				// item must then split into exactly two space-separated tokens. The lowercased
				// second token is looked up as "extension.pdf" and "extension.dwg", and only
				// extensions with a configured type add a link.
				if(!StringUtil.isEmpty(searchHit.downloads)){
					String[] files = searchHit.downloads.trim().split(";");
					files[0] = files[0].split(":")[1];
					for (int j = 0; j < files.length; j++) {
						if(!StringUtil.isEmpty(files[j])){
							String[] keyValue = files[j].trim().split(" ");
							if (keyValue.length == 2) {
								String type = PropertiesManager.getProperties().getProperty("extension." + keyValue[1].toLowerCase());
								if(!StringUtil.isEmpty(type)){
									Link link = new Link();
									link.setType(type);
									// These links carry only a type; no href is set.
									entry.addLink(link);
								}
							}
						}
					}
				}
				entries.add(entry);
			}
		}
		
		SearchResponse response = new SearchResponse(entries);
		// The count comes from the engine, not from entries.size(), so skipped null hits do not
		// lower it.
		response.setResultCount(oldSearchResults.resultCount);
		return response;
	}
	
	/**
	 * globaldd takes precedence; the "filters" cookie is read only when that parameter is empty.
	 * The chosen value selects the property "oldfiletype.<value>", whose contents are split on
	 * "|".
	 */
	private static String[] getFilters(HttpServletRequest request, boolean isUgc) {
	        String[] filters = null;
			
			String globalDropDownFilter = request.getParameter("globaldd");
			
			if(StringUtil.isEmpty(globalDropDownFilter)) {
				Cookie[] cookies = request.getCookies();
				if(cookies != null && cookies.length > 0) {
					for(Cookie cookie: cookies) {
						if(cookie.getName().equals("filters")) {
							globalDropDownFilter = cookie.getValue();
							break;
						}
					}
				}
			}
			
			String[] fileTypeFilters = null;
			
			if(!StringUtil.isEmpty(globalDropDownFilter)) {
				fileTypeFilters = 	PropertiesManager.getProperties().getProperty("oldfiletype." + globalDropDownFilter, "").split("[|]");
			}
			
			if(fileTypeFilters != null && fileTypeFilters.length > 0) {
				// Non-UGC reuses the split array as is. For UGC, "a|b" becomes {"a", "b",
				// "typeofcontent:ugc"}.
				filters = isUgc ? new String[fileTypeFilters.length + 1] : fileTypeFilters;
				
				//for UGC, append the visibility filter so only UGC product pages are returned
				if(isUgc) {
					int i;
					for(i = 0; i < fileTypeFilters.length; i++) {
						filters[i] = fileTypeFilters[i];
					}
					filters[fileTypeFilters.length] = new String(UGC_FILTER);
				}
			} else if(isUgc) {
				filters = new String[1];
				filters[0] = new String(UGC_FILTER);
			}
			
			return filters;
		}
}
