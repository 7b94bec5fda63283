/*
 * Plain data holder whose getters and setters each read and write one string field, with no
 * conversion or checks; no constructor sets anything, so every value is null until its setter
 * runs.
 */
package com.evrinex.report.tools.entrymerger;

/**
 * One row of the additional-info log: the sitemap and product-entry columns that
 * EnrichMetricsLogs appends to each metrics entry. All values are kept as the log text.
 */
public class AdditionalInfo {
	private String id;
	private String loc;
	/**
	 * Priority is a string too, so a caller that needs a number has to parse it.
	 */
	private String priority;
	private String entryTitle;
	private String manufacturer;
	/**
	 * The manufacturer columns are independent strings, and none is derived from another.
	 */
	private String manufProductNumber;
	private String manufProductLine;
	private String feedProvider;
	private String feedCatalog;
	private String feedTitle;
	private String feedId;
	/**
	 * Stored apart from id; the bean does not relate or compare the two.
	 */
	private String entryId;
	private String categoryLabel;
	private String categoryScheme;
	/**
	 * Times are kept as the log's text and nothing here parses them, so any format passes through
	 * unchanged.
	 */
	private String updateTime;
	private String publishTime;
	/**
	 * Text rather than a boolean, so getIsApproved returns whatever the log held.
	 */
	private String isApproved;
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLoc() {
		return loc;
	}

	public void setLoc(String loc) {
		this.loc = loc;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getEntryTitle() {
		return entryTitle;
	}

	public void setEntryTitle(String entryTitle) {
		this.entryTitle = entryTitle;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getManufProductNumber() {
		return manufProductNumber;
	}

	public void setManufProductNumber(String manufProductNumber) {
		this.manufProductNumber = manufProductNumber;
	}

	public String getManufProductLine() {
		return manufProductLine;
	}

	public void setManufProductLine(String manufProductLine) {
		this.manufProductLine = manufProductLine;
	}

	public String getFeedProvider() {
		return feedProvider;
	}

	public void setFeedProvider(String feedProvider) {
		this.feedProvider = feedProvider;
	}

	public String getFeedCatalog() {
		return feedCatalog;
	}

	public void setFeedCatalog(String feedCatalog) {
		this.feedCatalog = feedCatalog;
	}

	public String getFeedTitle() {
		return feedTitle;
	}

	public void setFeedTitle(String feedTitle) {
		this.feedTitle = feedTitle;
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public String getEntryId() {
		return entryId;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	public String getCategoryLabel() {
		return categoryLabel;
	}

	public void setCategoryLabel(String categoryLabel) {
		this.categoryLabel = categoryLabel;
	}

	public String getCategoryScheme() {
		return categoryScheme;
	}

	public void setCategoryScheme(String categoryScheme) {
		this.categoryScheme = categoryScheme;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public String getIsApproved() {
		return isApproved;
	}

	/**
	 * Accepts any text, including null; nothing limits it to true or false.
	 */
	public void setIsApproved(String isApproved) {
		this.isApproved = isApproved;
	}

	public String getType() {
		return type;
	}

	/**
	 * As with every setter here, the new value replaces the old one without validation.
	 */
	public void setType(String type) {
		this.type = type;
	}
}
