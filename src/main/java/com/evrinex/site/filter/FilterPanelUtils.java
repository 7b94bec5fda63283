/*
 * Helper routines for a search results filter panel. A static block reads property lists once,
 * when the class loads. The static methods then use them to decide which panels render, how panels
 * are grouped and ordered, how item labels are shortened or translated, and how a chosen filter is
 * rewritten into the search URL's q parameter. exportSortedFilterPanels keeps ordinary panels
 * under their own keys and folds product attributes into groups taken from an attribute-grouping
 * feed. Bucketized values of the form "name (count)" are parsed by splitBucketizedValue, which the
 * name and count lookups reuse. All shared state lives in static maps and sets filled by the
 * initializer.
 */
package com.evrinex.site.filter;

import com.evrinex.framework.Constants;
import com.evrinex.framework.Initializer;
import com.evrinex.framework.rss.RSSUtils;
import com.evrinex.framework.rss.xml.Entry;
import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLUtil;
import com.evrinex.seek.api.core.response.FiltersResponse;
import com.evrinex.seek.search.engine.filters.Filter;
import com.evrinex.site.controller.SearchResults;
import com.evrinex.site.controller.SearchResultsBase;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.log4testng.Logger;

public class FilterPanelUtils {
	static Logger LOGGER = Logger.getLogger(FilterPanelUtils.class);
	
    /**
     * Filter keys read from the pipe-separated property; shouldRender drops panels with these keys
     * before any grouping.
     */
    private static HashSet<String> NOT_RENDER_FILTERS=new HashSet<String>();
	/**
	 * Maps a filter name to a display label, parsed from "name:label" pairs; toDisplayName falls
	 * back to the name itself.
	 */
	private static HashMap<String,String> FILTER_ALIAS=new HashMap<String,String>();
	public static final String PRODUCT_TYPE_KEY="producttype";
	public static final String CATEGORY_KEY = "category";
	public static final String FILE_TYPE_KEY = "filetype";
	public static final String PRODUCT_ATTRIBUTE = "Product Attributes";
	public static final String NOT_NANED_FILTER_GROUP_SET_NAME = "Others";
	/**
	 * Group-set key for attributes whose feed entry has no category; formatSubGroupName turns it
	 * back into "Others" for display.
	 */
	public static final String NOT_NANED_FILTER_GROUP_SET_KEY = "zzz";
	/**
	 * Keys whose single active selection becomes the common header in extractCommonHeader;
	 * isFilterSelectedOn checks membership only.
	 */
	static Map<String,String> SELECT_ALL_FILTER_NAMES=new HashMap<String,String>();
	/**
	 * Filter names that stay as panels of their own instead of joining the Product Attributes
	 * group.
	 */
	static Set<String> NON_ATTRIBUTE_FILTERS=new HashSet<String>();
	/**
	 * Rank of each panel key, taken from its position in the sorting property;
	 * "category|manufacturer" gives category 0 and manufacturer 1.
	 */
	static Map<String,Integer> FILTER_PANEL_SORTING = new HashMap<String,Integer>();
	/**
	 * Item names that filterItemShouldShow hides, per filter name; only the filetype entry is
	 * filled.
	 */
	private static Map<String,Set<String>> HIDDEN_FILTER_ITEMS=new HashMap<String, Set<String>>();
	static{
		try {
			// A failure here is only logged, so the property reads below still run.
			Initializer.init();
		} catch (Exception e1) {
			LOGGER.error("fail to init the system, please check it!!!", e1);
		}
		try {
			String ignoredFilters=PropertiesManager.getProperties().getProperty("com.evrinex.site.filter.not.render.filters");
			if(!StringUtil.isEmpty(ignoredFilters)){
				// Entries are trimmed and blank ones skipped, so "a| |b " yields a and b.
				String[] ignoredFilterArray = ignoredFilters.split("\\|");
				for (String i : ignoredFilterArray) {
					if(!StringUtil.isEmpty(i.trim())){
						NOT_RENDER_FILTERS.add(i.trim());
					}
				}
			}else{
				LOGGER.warn("Not configure the 'not.render.filters' in property file");
			}
			
			String displayMapStr=PropertiesManager.getProperties().getProperty("com.evrinex.site.filter.display.names","");
			if(!StringUtil.isEmpty(displayMapStr)){
				String[] displayItems = displayMapStr.split("\\|");
				for(String i:displayItems){
					// A pair must split into exactly two parts on ':'; "size:Size" maps size to
					// Size, while "a:b:c" or "a" is logged and skipped.
					String[] is = i.split("\\:");
					if(is!= null && is.length==2){
						FILTER_ALIAS.put(is[0], is[1]);
					}else{
						LOGGER.warn("Bad display map format -"+i+", please check it!");
					}
				}
			}else{
				LOGGER.warn("Not configure the 'filter.display.names' in property file");
			}
			
			String notAttrFilters=PropertiesManager.getProperties().getProperty("com.evrinex.site.filter.not.attribute.filters");
			if(!StringUtil.isEmpty(notAttrFilters)){
				String[] notAttrFiltersArray = notAttrFilters.split("\\|");
				for (String i : notAttrFiltersArray) {
					if(!StringUtil.isEmpty(i.trim())){
						NON_ATTRIBUTE_FILTERS.add(i.trim());
					}
				}
			}else{
				LOGGER.warn("Not configure the 'not.attribute.filters' in property file");
			}
			
			SELECT_ALL_FILTER_NAMES.put("manufacturer", "manufacturer");
			SELECT_ALL_FILTER_NAMES.put("catalogexternal", "providedby");
			SELECT_ALL_FILTER_NAMES.put("providedby", "providedby");
			SELECT_ALL_FILTER_NAMES.put("cataloginternal", "cataloginternal");
			
			String filterSortingStr=PropertiesManager.getProperties().getProperty("com.evrinex.site.filter.panel.sorting");
			if(!StringUtil.isEmpty(filterSortingStr)){
				String[] fs = filterSortingStr.split("\\|");
		        // i indexes the raw split array, so blank or untrimmed entries still use up a
		        // rank, and a repeated key keeps its later rank.
		        for(int i=0;i<fs.length;i++){
		        	if(!StringUtil.isEmpty(fs[i])){
		        		FILTER_PANEL_SORTING.put(fs[i], i);
		        	}
		        }
			}
			
			// The set is registered even when the property is empty, so reaching this line always
			// leaves a filetype key in HIDDEN_FILTER_ITEMS.
			Set<String> hiddenFiletype=new HashSet<String>();
			String hiddenFileTypeStr=PropertiesManager.getProperties().getProperty("com.evrinex.site.filter.panel.hidden.filetype");
			if(!StringUtil.isEmpty(hiddenFileTypeStr)){
				String[] fs = hiddenFileTypeStr.split("\\|");
		        for(int i=0;i<fs.length;i++){
		        	if(!StringUtil.isEmpty(fs[i])){
		        		hiddenFiletype.add(fs[i]);
		        	}
		        }
			}
			HIDDEN_FILTER_ITEMS.put(FILE_TYPE_KEY, hiddenFiletype);
		} catch (Exception e) {
			LOGGER.error("system internal error!!", e);
		}
	}
	/**
	 * Returns the value only when exactly one filter is active and its key is listed;
	 * [manufacturer=Acme] gives "Acme", while null, none or two filters give "".
	 */
	public static String extractCommonHeader(List<Pair<String, String>> filters) {
		if(filters == null ||(filters.size() != 1) ){
			return "";
		}else if(SELECT_ALL_FILTER_NAMES.containsKey(filters.get(0).getKey())) {
			return filters.get(0).getValue();
		}else {
			return "";
		}
	}
	/**
	 * A null response gives an empty list. Attribute filters are gathered into a TreeMap of group
	 * set to a TreeMap of lowercased name to filter. That map is added as one pair keyed "Product
	 * Attributes", and the whole list is then ordered by rank.
	 */
	public static List<Pair<String,Object>> exportSortedFilterPanels(FiltersResponse filterResp) {
		List<Pair<String, Object>> filterPanels = new ArrayList<Pair<String,Object>>();
		if(filterResp == null){
			return filterPanels;
		}
		// Group sets sort by natural string order; two filters whose names differ only by case
		// share an inner key, and the later one wins.
		TreeMap<String,Map<String,Filter>> productAttributes = new TreeMap<String,Map<String,Filter>>();
		for(Map.Entry<String, Filter> oldFilterPanel : filterResp.getFilters().entrySet()){
			if(!shouldRender(oldFilterPanel.getKey())){
				continue;
			}
			Filter filter = oldFilterPanel.getValue();
			if(isProductAttribute(filter)){
				String filterGroupSetId = getFilterGroupSetKey(filter);
				
				Map<String,Filter> attrFilters = productAttributes.get(filterGroupSetId);
				if(attrFilters == null){
					attrFilters = new TreeMap<String,Filter>();
					productAttributes.put(filterGroupSetId, attrFilters);
				}
				attrFilters.put(filter.getName().toLowerCase(), filter);
			}else{
				filterPanels.add(new Pair<String, Object>(oldFilterPanel.getKey(), oldFilterPanel.getValue()));
			}
		}
		// The group pair is keyed "Product Attributes", so the sorting property can rank it like
		// any other panel.
		if(productAttributes.size() > 0 ){
			filterPanels.add(new Pair<String,Object>(PRODUCT_ATTRIBUTE, productAttributes));
		}
		// When both keys have a configured rank, the lower rank comes first; ranked panels come
		// before unranked ones, and unranked panels keep their order.
		Collections.sort(filterPanels, new Comparator<Pair<String,Object>>() {
			@Override
			public int compare(Pair<String, Object> f1, Pair<String, Object> f2) {
				if(FILTER_PANEL_SORTING.containsKey(f1.getKey()) && FILTER_PANEL_SORTING.containsKey(f2.getKey())){
					// Ranks are small indices, so subtraction cannot overflow; ranks 0 and 2 give
					// -2, putting f1 first.
					return (FILTER_PANEL_SORTING.get(f1.getKey()) - FILTER_PANEL_SORTING.get(f2.getKey()));
				}else if(FILTER_PANEL_SORTING.containsKey(f1.getKey())){
					return -1;
				}else if(FILTER_PANEL_SORTING.containsKey(f2.getKey())){
					return 1;
				}else{
					return 0;
				}
			}
		});
		return filterPanels;
	}
	
	
	
	/**
	 * A null key set returns the same list instance. Otherwise a new list holds the pairs whose
	 * keys are not in the set, in their original order, and it is empty when filters is null.
	 */
	public static List<Pair<String,Object>> removeFilterPanel(List<Pair<String,Object>> filters,Set<String> removedFilterKeys){
		if(removedFilterKeys == null){
			return filters;
		}
		List<Pair<String,Object>> newFilters = new ArrayList<Pair<String,Object>>();
		
		if(filters != null){
			for(Pair<String,Object> filter:filters){
				if(!removedFilterKeys.contains(filter.getKey())){
					newFilters.add(filter);
				}
			}			
		}
		return newFilters;
	}
	private static String getFilterGroupSetKey(Filter filter) {
		// The name has underscores turned into spaces, then is lowercased and trimmed, so
		// "Screen_Size" is looked up as "screen size".
		Entry attrGroupEntry = RSSUtils.getEntry(RSSUtils.FeedName.ATTRIBUTE_GROUPING, formatAttributeFilterName(filter.getName()).toLowerCase().trim());
		if(attrGroupEntry == null || attrGroupEntry.category == null){
			return NOT_NANED_FILTER_GROUP_SET_KEY;
		}else{
			return attrGroupEntry.category;
		}
	}
	public static String formatSubGroupName(String subGroupSetKey) {
		// equals is called on the argument, so null input throws NullPointerException.
		if(subGroupSetKey.equals(NOT_NANED_FILTER_GROUP_SET_KEY)){
			return NOT_NANED_FILTER_GROUP_SET_NAME;
		}else{
			return subGroupSetKey;
		}
	}
	private static boolean isProductAttribute(Filter value) {
		// The match is exact and case-sensitive on the filter name.
		if(NON_ATTRIBUTE_FILTERS.contains(value.getName())){
			return false;
		}
		return true;
	}
	public boolean isFilterSelectedOn(String filterName){
		if(SELECT_ALL_FILTER_NAMES.containsKey(filterName)){
			return true;
		}
		return false;
	}
	/**
	 * Parses the last parenthesis pair: "Steel (Gr. 2) (15)" gives name "Steel Gr. 2" and count
	 * "15". Null input, or no "(" before the last ")", gives null.
	 */
	public static Pair<String, String> splitBucketizedValue(String bucketizedValue) {
		if(bucketizedValue==null){
			return null;
		}
		
		bucketizedValue=bucketizedValue.trim();
		int lastLeftBucketIndex=bucketizedValue.lastIndexOf("(");
		int lastRightBucketIndex=bucketizedValue.lastIndexOf(")");
		if(lastLeftBucketIndex != -1 && lastRightBucketIndex!=-1 && lastLeftBucketIndex < lastRightBucketIndex){
			String name=bucketizedValue.substring(0, lastLeftBucketIndex);
			// Any brackets left in the name are stripped, so the returned name holds no (), [] or
			// {}.
			name=name.replaceAll("\\(","").replaceAll("\\)","").replaceAll("\\[","").replaceAll("\\]","").replaceAll("\\{","").replaceAll("\\}","");
			return new Pair<String, String>(name.trim(), bucketizedValue.substring(lastLeftBucketIndex+1, lastRightBucketIndex).trim());
		}else{
			return null;
		}
	}
	private static boolean shouldRender(String filterName){
		return !NOT_RENDER_FILTERS.contains(filterName);
	}
	public static String toDisplayName(String filterName) {
		String displayName=FILTER_ALIAS.get(filterName);
		return displayName==null?filterName:displayName;
	}
	
	public static String formatAttributeFilterName(String attrName){
		if(attrName != null){
			attrName=attrName.replace("_", " ");
		}
		return attrName;
	}
	public static String trimAttributeFilterName(String attrName){
		// Names over 30 characters become the first 27 plus "...", 30 in total.
		if(attrName!=null && attrName.length() > 30){
			attrName = attrName.substring(0, 27) + "...";
		}
		return attrName;
	}
	
	public static String formatAttrFilterItemName(String attrFilterItemName) {
		if(attrFilterItemName == null){
			return null;
		}else{
			// This is a plain substring replacement, not a regex.
			return attrFilterItemName.replace("RANGE_SEPARATOR", "-");
		}
	}
	
	/**
	 * This is the cut length for text over 30 characters, which keeps the result at 30 characters
	 * once "..." is added.
	 */
	public static final int MAX_ITEM_TEXT_LENGTH = 27;
	public static final int MAX_ITEM_COUNT_IN_EACH_PANEL = 3;
	
	/**
	 * Builds "label(count)" with no space. productType and filetype labels go through
	 * formatFilterItemName, and category labels keep the text before the first "^", so "Doors^12"
	 * with count 5 gives "Doors(5)". Other labels are not truncated.
	 */
	public static String formatFilterItemToolTipName(String filterName, String filterItemName, String filterItemCount){
		if(filterItemName== null || filterName==null){
			return null;
		}
		String formattedFilterItemName = filterItemName;
    	if(filterName.equalsIgnoreCase(PRODUCT_TYPE_KEY) ||filterName.equalsIgnoreCase(FILE_TYPE_KEY) ){
    		formattedFilterItemName = formatFilterItemName(filterName,filterItemName);
    	}else if(filterName.equalsIgnoreCase(CATEGORY_KEY) ){
    		String[] catItems = filterItemName.split("\\^");
    		formattedFilterItemName = catItems[0];
    	}
    	return formattedFilterItemName  + "(" + filterItemCount + ")";
	}
    
    public static String formatFilterItemName(String filterName, String filterItemName){
    	// If either argument is null, the item comes back unchanged.
    	if(filterItemName== null || filterName==null){
			return filterItemName;
		}
    	
    	if(filterName.equalsIgnoreCase(PRODUCT_TYPE_KEY) ){
	    	if(filterItemName.equalsIgnoreCase("manuf")){
	    		return "Manufacturer";
	    	}else if(filterItemName.equalsIgnoreCase("generic")){
	    		return "Generic";
	    	}
    	}else if(filterName.equalsIgnoreCase(FILE_TYPE_KEY) ){
    		String lowFilterItemName = filterItemName.toLowerCase();
    		// A "reverse.extension.<lowercased item>" property wins, uppercased. Otherwise the
    		// part after the last "/" is uppercased, so "application/pdf" gives "PDF". Items with
    		// neither are returned unchanged.
    		String ext = PropertiesManager.getProperties().getProperty("reverse.extension." + lowFilterItemName, "");
    		if(!StringUtil.isEmpty(ext)){
    			return ext.toUpperCase();
    		}
    		int slashIndex = lowFilterItemName.lastIndexOf('/');
    		if(-1 != slashIndex){
    			String endPart = lowFilterItemName.substring(slashIndex + 1);
    			return endPart.toUpperCase();
    		}
    	}else if(filterName.equalsIgnoreCase(CATEGORY_KEY)){
    		String[] catItems = filterItemName.split("\\^");
    		// Only "name^id" values return the name, truncated past 30 characters; a value without
    		// "^" is returned unchanged.
    		if(catItems != null && catItems.length > 1){
    			if(catItems[0].length() > 30){
    				return catItems[0].substring(0, FilterPanelUtils.MAX_ITEM_TEXT_LENGTH) + "...";
    			}else{
    				return catItems[0];
    			}
    		}
    	}else{
    		// Filters with no special case here get the same 30/27 truncation as
    		// trimAttributeFilterName; productType items other than manuf or generic are never
    		// truncated.
    		if( filterItemName.length() > 30){
    			return filterItemName.substring(0, FilterPanelUtils.MAX_ITEM_TEXT_LENGTH) + "...";
    		}
    	}
    	
    	return filterItemName;
    }
    
    /**
     * An empty query becomes just the filter term. If the key text occurs in the query and a value
     * is already selected, that value is replaced. Otherwise the term is appended, so "shoes" with
     * manufacturer and Acme gives "shoes AND manufacturer:Acme".
     */
    private static String getSingleFilterQuery(String query,String filterNameKey,String filterVal,List<Pair<String, String>> filters){
    	if(StringUtil.isEmpty(query)){
    		return toFilterStr(filterNameKey, filterVal);
    	}else{
    		if(query.indexOf(filterNameKey)!=-1){
	    		Set<String> oldFilterVals = FilterPanelUtils.getSelectedFilterVals(filterNameKey, filters);
	    		if(oldFilterVals!=null && oldFilterVals.size() >0){
	    			// The value replaced is the first from a HashSet, so with several selected
	    			// values which one is replaced is unspecified; quoting makes both texts
	    			// literal.
	    			return query.replaceAll(Pattern.quote((String)(oldFilterVals.toArray()[0])), Matcher.quoteReplacement(filterVal));
	    		}else{
	    			return query + " AND " + toFilterStr(filterNameKey, filterVal);
	    		}
    		}
    	}
    	return query + " AND " + toFilterStr(filterNameKey, filterVal);
    }
    /**
     * Decodes q, rewrites it, and removes q and startIndex so paging restarts. The re-encoded q is
     * then appended with "&" or "?", depending on whether a query string remains.
     */
    public static String getSingleFilterHref(String queryUri,String filterNameKey,String filterVal,List<Pair<String, String>> filters) throws UnsupportedEncodingException{
    	String qStrBase=SearchResults.getParameterInSearchUrl("q", queryUri);
	    qStrBase = URLDecoder.decode(qStrBase, Constants.DEFAULT_ENCODING);

    	String newQ = getSingleFilterQuery(qStrBase, filterNameKey, filterVal, filters);
	    String removedQuery = SearchResultsBase.removeParameterInSearchUrl("q", queryUri);
	    removedQuery = SearchResultsBase.removeParameterInSearchUrl("startIndex", removedQuery);
	    
	    if(removedQuery.contains("?")){
	    	return removedQuery + "&" + "q" + "=" + URLEncoder.encode(newQ, "utf-8");
	    }else{
	    	return removedQuery + "?" + "q" + "=" + URLEncoder.encode(newQ, "utf-8");
	    }
    }
    /**
     * catalogexternal and cataloginternal become "catalog:EXTERNAL~v" and "catalog:INTERNAL~v",
     * category "Doors^12" becomes "category:12", and anything else becomes "key:value". Either
     * argument being null gives "".
     */
    private static String toFilterStr(String fKey,String fVal){
    	if(fKey!=null && fVal!=null){
    		if(fKey.equalsIgnoreCase("catalogexternal")){
    			return "catalog:EXTERNAL~"+fVal;
    		}else if(fKey.equalsIgnoreCase("cataloginternal")){
    			return "catalog:INTERNAL~"+fVal;
    		}else if(fKey.equalsIgnoreCase(CATEGORY_KEY)){
    			String[] catItems = fVal.split("\\^");
        		if(catItems != null && catItems.length > 1){
    	    		return fKey+":"+catItems[1];
        		}
    		}
    		return fKey+":"+fVal;
    	}
    	return "";
    }
	/**
	 * True when any selected pair's key equals filterNameKey, ignoring case; null filters give
	 * false.
	 */
	public static boolean isSelectedFilter(String query,String filterNameKey,List<Pair<String, String>> filters){
		if(filters != null){
			for (Pair<String, String> filter : filters) {
				if(filter.getKey().equalsIgnoreCase(filterNameKey)){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Collects values for the key, ignoring case and merging duplicates; the result is empty,
	 * never null.
	 */
	public static Set<String> getSelectedFilterVals(String filterNameKey,List<Pair<String, String>> filters){
		Set<String> selectedVals = new HashSet<String>();
		if(filters != null){
			for (Pair<String, String> filterItem : filters) {
				if(filterItem.getKey().equalsIgnoreCase(filterNameKey)){
					selectedVals.add(filterItem.getValue());
				}
			}
		}
		return selectedVals;
	}
	/**
	 * Returns the count of the first bucket whose parsed name equals filterNameKey exactly, or ""
	 * when nothing matches or an argument is null.
	 */
	public static String getFilterItemCount(Filter filter, String filterNameKey) {
		if(filter != null && filterNameKey != null){
			for(String val : filter.getBucketizedValues()){
				Pair<String , String> nameCount = splitBucketizedValue(val);
				if(nameCount != null && nameCount.getKey().equals(filterNameKey)){
					return nameCount.getValue();
				}
			}
		}
		return "";
	}
	public static String trimNoiseChar(String s){
		// Removes all whitespace, slashes and backslashes, so "a / b\c" gives "abc"; null input
		// throws.
		return s.replaceAll("\\s|\\/|\\\\", "");
	}


	/**
	 * Category buckets are matched by the id after "^", so "Doors^12" matches "12", and the first match
	 * wins. Otherwise the key is returned as given.
	 */
	public static String getSelectedFilterValName(Filter filter,String filterValKey){
			if(filter != null  && filter.getName().equalsIgnoreCase(CATEGORY_KEY) ){
				for(String val : filter.getBucketizedValues()){
					Pair<String , String> nameCount = splitBucketizedValue(val);
					if(nameCount != null && (nameCount.getKey().equals(filterValKey) || nameCount.getKey().endsWith("^" + filterValKey))){
						String[] catItems = nameCount.getKey().split("\\^");
						// A matching bucket with no "^" is skipped, and the search goes on to
						// later buckets.
						if(catItems != null && catItems.length > 1){
							return catItems[0];
						}
					}
				}
			}
			return filterValKey;
	}
	
	public static String getSelectedFilterCount(Filter filter,String filterValKey){
		if(filter != null  && filter.getName().equalsIgnoreCase(CATEGORY_KEY) ){
			for(String val : filter.getBucketizedValues()){
				Pair<String , String> nameCount = splitBucketizedValue(val);
				// Uses the same match as getSelectedFilterValName but returns the count, and it
				// needs no "^" in the name.
				if(nameCount != null && (nameCount.getKey().equals(filterValKey) || nameCount.getKey().endsWith("^" + filterValKey))){
					return nameCount.getValue();
				}
			}
		}
		// Falls back to an exact-name match for non-category filters, or when no id matched.
		return getFilterItemCount(filter, filterValKey);
	}
	
	public static boolean filterItemShouldShow(String filterName, String filterItemName) {
		if(StringUtil.isEmpty(filterName) || StringUtil.isEmpty(filterItemName) ){
			return false;
		}else{
			// Only filetype has a hidden set, and the match is exact and case-sensitive; empty
			// names are never shown.
			if(HIDDEN_FILTER_ITEMS.containsKey(filterName)){
				return !HIDDEN_FILTER_ITEMS.get(filterName).contains(filterItemName);
			}else{
				return true;
			}
		}
	}
	
	public static boolean isAlwaysShowAllItem(String filterName) {
		if(StringUtil.isEmpty(filterName) ){
			return false;
		}else if(filterName.equalsIgnoreCase("cataloginternal")){
			return true;
		}
		return false;
	}
	
	public static String formatAttrFilterItemValue(String filterItem){
		if(StringUtil.isEmpty(filterItem) ){
			return "";
		}else{
			// Null or empty input gives ""; other text is XML-escaped before it is written out.
			return XMLUtil.escape(filterItem);
		}
	}
}
