package com.evrinex.seek.api.impl.v1.transformers;

import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.APIUtil;
import com.evrinex.seek.api.core.Filter;
import com.evrinex.seek.api.core.FilterFactory;
import com.evrinex.seek.api.core.IFilter;
import com.evrinex.seek.api.core.IResultTransformer;
import com.evrinex.seek.api.core.exception.InvalidFilterValueException;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.SeekResponse;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Template for IResultTransformer. It builds filters from request parameters, then hands off to
 * transformAndFilter. transform is final, so every subclass gets the same filter validation.
 */
public abstract class BaseTransformer implements IResultTransformer {

	private final static Logger LOGGER = Logger.getLogger(BaseTransformer.class);
		
	/**
	 * Implements the generic base contract to get the request parameters, pass it to specific impl and format the response.
	 */
	public final SeekResponse transform(SeekResponse object, HttpServletRequest request) {
		
		try {
			// The filter list is null when there is no request or no API version. Subclasses then
			// receive null, not an empty list.
			return transformAndFilter(object, request, getFilterList(request));
		}
		catch (InvalidFilterValueException e) {
			// Return an error response when unsupported filter values are sent.
			LOGGER.warn(e);
			// The filter name is lowercased and the value is kept as sent, giving for example
			// "...not supported rel=xyz".
			return new ErrorResponse("Requested filter type or value is not supported " + e.getFilter().toString().toLowerCase() + "=" + e.getFilterValue());
		}		 
	}
	
	/**
	 * Abstract method to be overridden by all sub classes. Specific implementations of this method will return the required format.
	 * @param object
	 * 		The response to transform.
	 * @param request
	 * 		Request object to parse the required parameters
	 * @param filters
	 * 		Filters to apply
	 * @return
	 * 		Transformed response
	 */
	protected abstract SeekResponse transformAndFilter(SeekResponse object, HttpServletRequest request, List<IFilter> filters);
	
	
	/**
	 * Returns a list of IFilter classes corresponding to the filter (including the value) requested from the required API VERSION or null if none set.
	 * @param request
	 * 		Servlet request object
	 * @return
	 * 		List of new Filter Objects to use in filtering
	 * @throws InvalidFilterValueException 
	 */
	private static List<IFilter> getFilterList(final HttpServletRequest request) throws InvalidFilterValueException {
		if (request == null) {
			return null;
		}
		
		String relParam = request.getParameter("rel");
		String sourceParam = request.getParameter("source");
		String productParam = request.getParameter("product");	
		
		APIUtil.APIRequestParams apiInfo = APIUtil.getAPIRequestParams(request);						
		// Without a version no filter can be built, so rel, source and product are all ignored.
		if (apiInfo == null || StringUtil.isEmpty(apiInfo.getVersion())) {
			return null;
		}
		// Filters keep the order rel, source, product. Empty parameters are skipped, so the list
		// may be empty.
		List<IFilter> filters = new ArrayList<IFilter>();
		
		addFilter(filters, Filter.REL, apiInfo.getVersion(), relParam);
		addFilter(filters, Filter.SOURCE, apiInfo.getVersion(), sourceParam);
		addFilter(filters, Filter.PRODUCT, apiInfo.getVersion(), productParam);
		
		return filters;
	}
		
	/**
	 * Method to add filter to the list.
	 * @param filters
	 * 		List of filters
	 * @param filter
	 * 		Type of filter to add
	 * @param version
	 * 		API version
	 * @param filterValue
	 * 		Value to add
	 * @throws InvalidFilterValueException
	 * 		Exception if filter could not be created
	 */
	private static void addFilter(List<IFilter> filters, Filter filter, String version, String filterValue) throws InvalidFilterValueException {
		// Convert the param to a Filter by calling its factory with the filter type, version and value
		if (!StringUtil.isEmpty(filterValue)) {
			try {
				// Only non-empty values reach the factory.
				filters.add(FilterFactory.getFilter(filter, version, filterValue));
			} catch (FactoryException e) {
				LOGGER.error(String.format("Could not get filter for %s = %s", filter.toString() , filterValue), e);
				// The first value that fails stops the remaining filters. transform turns this
				// into an ErrorResponse.
				throw new InvalidFilterValueException(filter, filterValue);
			} 
		}
	}
}
