/*
 * Plain record for one sitemap URL with catalogue and feed metadata; URLSet serializes it field by
 * field through XStream.
 */
package com.evrinex.report.tools.localsitemap;

public class URLEnriched {
    public String loc;
    public String lastmod;
    public String changefreq;
    public float priority;

    /**
     * Defaults are empty strings, not null, so XStream still writes these elements when unset.
     */
    public String entryTitle = "";
    public String manufacturer = "";
    public String manufProductNumber = "";
    public String manufProductLine = "";
    public String feedProvider = "";
    public String feedCatalog = "";
    public String feedTitle = "";
    public String feedId = "";
    public String entryId = "";
    public String categoryLable = "";
    public String categoryScheme = "";
    public String updateTime = "";
    public String publishTime = "";
    public String isApproved = "false";
    public String type = "";
}
