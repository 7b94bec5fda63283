/*
 * Trims each search entry to the fields named in the request's fields parameters. It picks from
 * the full entry when that can be fetched and from the given entry otherwise. Without field names,
 * the entry is returned as it is.
 */
package com.evrinex.seek.api.impl.v1.transformers;

import com.evrinex.seek.api.core.APIUtil;
import com.evrinex.seek.common.entry.Entry;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class SearchCustom extends SearchBase {
		
private final static Logger LOGGER = Logger.getLogger(SearchCustom.class);
	
	@Override
	protected Entry getTransformedEntry(Entry entry, HttpServletRequest request) {
		
		// A null result makes SearchBase treat the transformation as failed and drop the whole
		// entry list.
		if (entry == null) {
			return null;
		}
		
		String[] fields = request.getParameterValues("fields");
		if (fields != null && fields.length > 0) {
			List<String> processedFields = new ArrayList<String>();
			for (String fieldName : fields) {
				// Each parameter value may hold a comma-separated list, so
				// fields=id,title&fields=summary yields id, title and summary.
				String[] splitFields = fieldName.split(",");
				for (String splitField : splitFields) {
					processedFields.add(splitField);
				}
			}

			if (processedFields != null && !processedFields.isEmpty()) {
				// Fetching the full entry first lets fields that are missing from a search result
				// still be picked.
				Entry completeEntry = APIUtil.getFullEntry(entry);
				if (completeEntry == null) {
					LOGGER.warn("Could not download full entry. ID:" + entry.getId());
					// Try to get custom entry from available entry - this entry might not contain much data.
					return getCustomEntry(processedFields.toArray(new String[processedFields.size()]), entry);
				}
				return getCustomEntry(processedFields.toArray(new String[processedFields.size()]), completeEntry);	
			}
			else {
				return entry;
			}		
		}
		else {
			return entry;
		}
	} 
}
