/*
 * Sitemap change-frequency values, lowercase so toString gives the exact text written into each
 * entry.
 */
package com.evrinex.search.seo.sitemap;

public enum ChangeFrequency 
{
  always,
  hourly,
  daily,
  weekly,
  monthly,
  yearly,
  never
}
