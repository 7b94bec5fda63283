/*
 * Keeps a product entry in its own shape. It applies the request filters, adds the product page
 * and API links and removes the feed, like ProductBase but without a getTransformedEntry step.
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

public class ProductIdentityTransformer extends BaseEntryTransformer {

	private final static Logger LOGGER = Logger.getLogger(ProductIdentityTransformer.class);
	/**
	 * Gets the product response and coverts it.
	 */
	@Override
	protected SeekResponse transformAndFilter(SeekResponse object, HttpServletRequest request, List<IFilter> filters) {
		// A null or non-product response yields null.
		if (object == null || !(object instanceof ProductResponse)) {
			return null;
		}		
		
		return getIdentityTransform((ProductResponse)object, request, filters);		
	}
	
	private ProductResponse getIdentityTransform(ProductResponse object, HttpServletRequest request, List<IFilter> filters) {
		
		// With no entry or no request, the original response is returned as it is, with no
		// filters, links or feed removal applied.
		if (object.getEntry() == null || request == null) {
			LOGGER.warn("Product response without an entry is sent for transformation");
			return object;
		}
		
		Entry filteredEntry = null;
		filteredEntry = (Entry) APIUtil.applyFilters(filters, object.getEntry(), request);		
		// The page URL is read from the original entry, and the links are added to whatever
		// applyFilters returned.
		addProductPageUrlsToEntry(object.getEntry(), filteredEntry, request);
		removeFeedFromEntry(filteredEntry);
		
		return new ProductResponse(filteredEntry);		
	}
}
