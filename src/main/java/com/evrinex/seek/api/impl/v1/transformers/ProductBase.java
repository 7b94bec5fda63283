/*
 * Holds the shared flow for product transformers. A subclass's getTransformedEntry shapes the
 * entry, then the request filters are applied, product page and API links are added and the feed
 * is removed, and a new ProductResponse wraps the result.
 */
package com.evrinex.seek.api.impl.v1.transformers;

import com.evrinex.seek.api.core.APIUtil;
import com.evrinex.seek.api.core.IFilter;
import com.evrinex.seek.api.core.response.ProductResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.common.entry.Entry;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public abstract class ProductBase extends BaseEntryTransformer {

	private final static Logger LOGGER = Logger.getLogger(ProductBase.class);

	/**
	 * Gets the product response and coverts it.
	 */
	@Override
	protected SeekResponse transformAndFilter(SeekResponse object, HttpServletRequest request, List<IFilter> filters) {
		// A null or non-product response yields null rather than the input.
		if (object == null || !(object instanceof ProductResponse)) {
			return null;
		}

		Entry entry = getTransformedEntry(((ProductResponse)object).getEntry(), request);
		entry = (Entry) APIUtil.applyFilters(filters, entry, request);
		// Links come from the original entry because a transformed entry, such as the one
		// ProductLinks builds, may hold only links.
		addProductPageUrlsToEntry(((ProductResponse)object).getEntry(), entry, request);
		removeFeedFromEntry(entry);

		return new ProductResponse(entry);
	}
}
