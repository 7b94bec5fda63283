/*
 * One sitemap URL entry; XStream writes each public field as a child element of the same name.
 */
package com.evrinex.search.seo.sitemap;

public class URL
{
  public String loc;
  public String lastmod;
  public String changefreq;    
  public float priority;
}
