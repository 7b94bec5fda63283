/*
 * Cleans a metrics entry while keeping its header. Every value is trimmed and "_" becomes "-".
 * Then productURL variants are rewritten onto one host and path form; filetype, download-type and
 * keywords are lower-cased; a "{}" filters value becomes "-"; and prod-id is URL-decoded. For
 * product-page logs with a time value, a featured-content URL fills an empty source. Each step
 * reads from the new entry, so it sees the results of the earlier steps.
 */
package com.evrinex.report.tools.formatter;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.report.tools.w3c.LogEntry;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MetricsNormalizer implements IFormatter {
	
	public LogEntry format(String logName, LogEntry logEntry) {
		LogEntry normializedEntry = new LogEntry(logEntry.getLogHeader());
		for(String key : logEntry.getLogHeader().getHeaders()) {
			String value = logEntry.getField(key);
			// Requires every header key to have a non-null value in the source entry, since trim
			// is called without a check.
			value = value.trim();
			
			if(value.equals("_")) {
				value = "-";
			}
			
			normializedEntry.add(key, value);
		}
		
		String productURL = normializedEntry.getField("productURL");
		
		if(!StringUtil.isEmpty(productURL)) {
			// The three rewrites run in sequence, so a relative "/product/latest" path first gains
			// the host prefix and can then be matched by the later checks.
			if(productURL.startsWith("/product/latest")) {
				productURL = "http://seek.vendor.example" + productURL;
			}
			if(productURL.startsWith("http://seek.vendor.example/page/product/entry/T-2008-20-11-14-28/")) {
				productURL = "http://seek.vendor.example/product/latest/" + productURL.substring("http://seek.vendor.example/page/product/entry/T-2008-20-11-14-28/".length());
			}
			if(productURL.startsWith("http://cs.labs.vendor.example/")) {
				productURL = productURL.replace("http://cs.labs.vendor.example/", "http://seek.vendor.example/");
			}
		
			normializedEntry.setField("productURL", productURL);
		}
		
		String filetype = normializedEntry.getField("filetype");
		
		if(!StringUtil.isEmpty(filetype)) {
			normializedEntry.add("filetype", filetype.toLowerCase());
		}
		
		String downloadType = normializedEntry.getField("download-type");
		if(!StringUtil.isEmpty(downloadType)) {
			normializedEntry.add("download-type", downloadType.toLowerCase());
		}
		
		String keywords = normializedEntry.getField("keywords");
		if(!StringUtil.isEmpty(keywords)) {
			normializedEntry.add("keywords", keywords.toLowerCase());
		}
		
		String filters = normializedEntry.getField("filters");
		if(!StringUtil.isEmpty(filters)
			&& filters.equals("{}")) {
			normializedEntry.add("filters", "-");
		}
		
		String prodid = normializedEntry.getField("prod-id");
		if(!StringUtil.isEmpty(prodid)) {
			try {
					// URLDecoder turns "+" into a space and "%2F" into "/".
					String decodedProdid = URLDecoder.decode(prodid, "utf-8");
					normializedEntry.add("prod-id", decodedProdid);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		if (logName.contains("product-page")) {
			String time = normializedEntry.getField("time");
			if(!(StringUtil.isEmpty(time)) && !(time.equals("-"))) {
				// productURL is re-read here because it may have been rewritten above.
				productURL = normializedEntry.getField("productURL");
				if(productURL != null && productURL.endsWith("?source=FEATUREDCONTENT")) {
					String source = normializedEntry.getField("source");
					// An existing source value is kept; only an empty value or "-" is replaced.
					if(StringUtil.isEmpty(source) || source.equals("-")) {
						normializedEntry.setField("source", "FEATUREDCONTENT");
					}
				}
			}
		}
		
		return normializedEntry;
	}
}
