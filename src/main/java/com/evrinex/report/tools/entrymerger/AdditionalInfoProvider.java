/*
 * Indexes additional-info records, read from the W3C-style log that
 * GenerateAdditionalInfosMetricsLog writes, by both their loc and id columns. This lets the
 * enricher find a product URL either directly or through the key SiteMapUtil derives from it. load
 * must run before get; until then, or after a failed load, get returns null for anything not added
 * by hand.
 */
package com.evrinex.report.tools.entrymerger;

import com.evrinex.report.tools.util.SiteMapUtil;
import com.evrinex.report.tools.w3c.LogEntry;
import com.evrinex.report.tools.w3c.SimpleW3CLogLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AdditionalInfoProvider {
	/**
	 * Keyed by the exact loc value; a later record with the same loc replaces the earlier one, as
	 * HashMap.put does.
	 */
	private Map<String,AdditionalInfo> additionalInfosByLoc = new HashMap<String,AdditionalInfo>();
	private Map<String,AdditionalInfo> additionalInfosById= new HashMap<String,AdditionalInfo>();
	/**
	 * Fields are read by header name, so the file needs the generator's column names, including
	 * the spelling categoryLable. An IOException is only printed, leaving the maps with whatever
	 * was added before it.
	 */
	public void load(String path){
		SimpleW3CLogLoader loader = new SimpleW3CLogLoader();
		
		try {
			loader.open(path);
			for (LogEntry logEntry : loader.getLogEntries()){
				String id = logEntry.getField("id");
				String loc = logEntry.getField("loc");
				String priority = logEntry.getField("priority");
				String entryTitle = logEntry.getField("entryTitle");
				String manufacturer = logEntry.getField("manufacturer");
				String manufProductNumber = logEntry.getField("manufProductNumber");
				String manufProductLine = logEntry.getField("manufProductLine");
				String feedProvider = logEntry.getField("feedProvider");
				String feedCatalog = logEntry.getField("feedCatalog");
				String feedTitle = logEntry.getField("feedTitle");
				String feedId = logEntry.getField("feedId");
				String entryId = logEntry.getField("entryId");
				String categoryLable = logEntry.getField("categoryLable");
				String categoryScheme = logEntry.getField("categoryScheme");
				String updateTime = logEntry.getField("updateTime");
				String publishTime = logEntry.getField("publishTime");
				String isApproved = logEntry.getField("isApproved");
				String type = logEntry.getField("type");
				AdditionalInfo ai = new AdditionalInfo();
				ai.setId(id);
				ai.setLoc(loc);
				ai.setPriority(priority);
				ai.setEntryTitle(entryTitle);
				ai.setEntryId(entryId);
				ai.setManufacturer(manufacturer);
				ai.setManufProductNumber(manufProductNumber);
				ai.setManufProductLine(manufProductLine);
				ai.setFeedProvider(feedProvider);
				ai.setFeedCatalog(feedCatalog);
				ai.setFeedTitle(feedTitle);
				ai.setFeedId(feedId);
				ai.setEntryId(entryId);
				ai.setCategoryLabel(categoryLable);
				ai.setCategoryScheme(categoryScheme);
				ai.setUpdateTime(updateTime);
				ai.setPublishTime(publishTime);
				ai.setIsApproved(isApproved);
				ai.setType(type);
				add(ai);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Registers the record under both keys; a duplicate id or loc overwrites only that map's
	 * entry, so the two maps can end up pointing at different records.
	 */
	public void add(AdditionalInfo additionalInfo){
		additionalInfosByLoc.put(additionalInfo.getLoc(), additionalInfo);
		additionalInfosById.put(additionalInfo.getId(), additionalInfo);
	}
	/**
	 * Tries the exact loc first. Only on a miss does it look up the id map with
	 * SiteMapUtil.getKey(loc), the same function the generator used to fill the id column; it
	 * returns null when neither matches.
	 */
	public AdditionalInfo get(String loc){
		AdditionalInfo ai = additionalInfosByLoc.get(loc);
		if (ai == null){
			return this.additionalInfosById.get(SiteMapUtil.getKey(loc));
		}
		else
			return ai;
	}
}
