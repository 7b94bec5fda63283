/*
 * Returns the response unchanged and ignores the filters, though BaseTransformer still returns its
 * error response when a filter value is invalid.
 */
package com.evrinex.seek.api.impl.v1.transformers;

import com.evrinex.seek.api.core.IFilter;
import com.evrinex.seek.api.core.response.SeekResponse;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class IdentityTransformer extends BaseTransformer {

	@Override
	protected SeekResponse transformAndFilter(SeekResponse object, HttpServletRequest request, List<IFilter> filters) {			
		return object;
	}	
}
