package com.evrinex.seek.api.impl.v1.transformers;

import com.evrinex.seek.api.core.APIUtil;
import com.evrinex.seek.common.entry.Entry;

import javax.servlet.http.HttpServletRequest;

/**
 * Search transformer that replaces each entry with its full entry.
 */
public class SearchPA extends SearchBase {
		
	/**
	 * Gets the full entry which contains all the fields.
	 */
	@Override
	protected Entry getTransformedEntry(Entry entry, HttpServletRequest request) {		
		// If the full entry cannot be fetched, null makes SearchBase drop the whole entry list.
		return APIUtil.getFullEntry(entry);
	} 
}
