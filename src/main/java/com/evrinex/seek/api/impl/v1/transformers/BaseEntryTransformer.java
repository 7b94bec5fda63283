package com.evrinex.seek.api.impl.v1.transformers;

import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.APIUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.util.ProductUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Base for transformers that rework single entries. Subclasses override getTransformedEntry and
 * call the static helpers to add links and clear feed data.
 */
public abstract class BaseEntryTransformer extends BaseTransformer {

	private final static Logger LOGGER = Logger.getLogger(BaseEntryTransformer.class);
		
	/**
	 * Method to be overridden by sub classes. Specific implementations of this method will return the required entry format or result.
	 * @param originalEntry
	 * 		Original entry to transform
	 * @param request
	 * 		Request object to parse the required parameters
	 * @return
	 * 		Transformed entry
	 */	
	protected Entry getTransformedEntry(Entry originalEntry, HttpServletRequest request) {
		// The default returns the same instance, so later steps change the original entry in
		// place.
		return originalEntry;
	}
		
	
	/**
	 * Gets the product page urls from the requested entry, from ProductUtils, and adds them into the transformed entry.
	 * @param originalEntry
	 * 		Original entry to get the product page url
	 * @param entry
	 * 		Transformed entry to which product page urls are to be added.
	 * @param request
	 * 		Http servlet request object.
	 */
	protected static void addProductPageUrlsToEntry(final Entry originalEntry, final Entry entry, final HttpServletRequest request) {
		// If either entry is missing, nothing is added.
		if (entry == null || originalEntry == null) {
			return;
		}
		// The url is read from the original entry because the transformed entry may keep only some
		// fields. ProductLinks, for example, keeps only the links.
		String productPageUrl = ProductUtils.getDisplayURLFromEntry(originalEntry);			
		if (StringUtil.isEmpty(productPageUrl)) {
			LOGGER.warn("Could not get product page url for entry: " + originalEntry.getId());
			return;
		}
		
		// Strip a leading "/" from the product page url so all urls are uniform.
		if (productPageUrl.startsWith("/")) {
			// Both urls are joined to siteUrl with no separator, so "/p/1" becomes "p/1" before
			// joining.
			productPageUrl = productPageUrl.substring(1);
		}
		
		// Get the site URL
		String siteUrl = ServiceUtil.getRandomServerUrlForComponent("site");
		// Without a site host, neither link is added.
		if (StringUtil.isEmpty(siteUrl)) {
			LOGGER.warn("Could not find host url for site from ServiceUtil");
			return;
		}
		
		// Add the product url from site to entry
		Link altProductPageLink = new Link();
		// The ALTERNATE link is added before the API url is looked up, so it remains even if that
		// lookup fails.
		altProductPageLink.setHref(siteUrl + productPageUrl);
		altProductPageLink.setRelationship(Link.Relationship.ALTERNATE);
		entry.addLink(altProductPageLink);		
		
		// Add a link to the product API.
		String prouductAPIUrl = APIUtil.getProductAPIUrl(request, productPageUrl);
		if (StringUtil.isEmpty(prouductAPIUrl)) {
			// Only logged. The entry keeps its ALTERNATE link and gets no VIA link.
			LOGGER.error("Could not add product API link in transformed entry");
		}
		else {
			// Stripped the same way as the page url, since it is joined to siteUrl too.
			if (prouductAPIUrl.startsWith("/")) {
				prouductAPIUrl = prouductAPIUrl.substring(1);
			}
			Link viaProductAPILink = new Link();
			viaProductAPILink.setHref(siteUrl + prouductAPIUrl);
			viaProductAPILink.setRelationship(Link.Relationship.VIA);
			entry.addLink(viaProductAPILink);
		}
	}
	
	/**
	 * Method to remove the feed and feed id from an entry.
	 * @param entry
	 * 		Entry to remove feed 
	 */
	protected static void removeFeedFromEntry(Entry entry) {
		if (entry == null) {
			return;
		}		
		// Both the feed and its id are cleared so no feed data is returned with the entry.
		entry.setFeed(null);
		entry.setFeedId(null);
	}
	
	/**
	 * Method to get an entry which contains only specified custom fields.
	 * @param customFields
	 * 		Array of the fields which are needed.
	 * @param originalEntry
	 * 		Entry from which the fiels are to be picked.
	 * @return
	 * 		Entry with only the specified fields.
	 * 
	 */
	protected Entry getCustomEntry(final String[] customFields, final Entry originalEntry) {
		return APIUtil.getCustomEntry(customFields, originalEntry);
	}
	
}
