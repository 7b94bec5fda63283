/*
 * One sitemap-index entry: a sitemap file's location and its last-modified date.
 */
package com.evrinex.search.seo.sitemap;

public class SiteMap
{
  public String loc;
  public String lastmod;  
}
