/*
 * Reduces a product entry to a new Entry that holds only the original's links, before ProductBase
 * filters it and adds page links.
 */
package com.evrinex.seek.api.impl.v1.transformers;

import com.evrinex.seek.common.entry.Entry;

import javax.servlet.http.HttpServletRequest;

public class ProductLinks extends ProductBase {
		
	@Override
	protected Entry getTransformedEntry(Entry entry, HttpServletRequest request) {
		if (entry == null) {
			return entry;
		}
		
		Entry returnEntry = new Entry();
		
		returnEntry.setLinks(entry.getLinks());
		return returnEntry;
	}
	
}
